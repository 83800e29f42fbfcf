/*
 * Shows one fun fact card: a title and up to three fact lines taken from a FunFactData passed in
 * the fragment arguments. onCreateView hides all three fact views first and then reveals only
 * those whose text is non-empty, so an empty fact leaves no blank gap.
 */
package com.cyvotro.adelaide_uni;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyvotro.adelaide_uni.item_models.FunFactData;

public class FunFactsFragment extends Fragment {

	private static final String TAG = "FunFactsFrag";

    private FunFactData funFactData;

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
	}
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    	// Inflate layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_fun_facts, container, false);

        // Retrieve fragment arguments
        Bundle bundle = getArguments();
        if (bundle != null) {
            // The data arrives as a Serializable, so whoever creates the fragment must store it
            // with putSerializable under this same key; the title and facts below are all filled
            // from it.
            funFactData = (FunFactData) bundle.getSerializable("funFactsData");
        }

        // Initialise views
        TextView textFunFactTitle = (TextView) rootView.findViewById(R.id.textFunFactTitle);
        TextView textFunFact1 = (TextView) rootView.findViewById(R.id.textFunFact1);
        // Fact views start as GONE so that unused ones take no layout space.
        textFunFact1.setVisibility(View.GONE);
        TextView textFunFact2 = (TextView) rootView.findViewById(R.id.textFunFact2);
        textFunFact2.setVisibility(View.GONE);
        TextView textFunFact3 = (TextView) rootView.findViewById(R.id.textFunFact3);
        textFunFact3.setVisibility(View.GONE);

        // Populate title
        textFunFactTitle.setText(funFactData.getTitle());

        // Populate and show descriptions if applicable
        if (!funFactData.getFact1().isEmpty()) {
            textFunFact1.setText(funFactData.getFact1());
            textFunFact1.setVisibility(View.VISIBLE);
        }
        if (!funFactData.getFact2().isEmpty()) {
            textFunFact2.setText(funFactData.getFact2());
            textFunFact2.setVisibility(View.VISIBLE);
        }
        if (!funFactData.getFact3().isEmpty()) {
            textFunFact3.setText(funFactData.getFact3());
            textFunFact3.setVisibility(View.VISIBLE);
        }

        // Return the View for this fragment
        return rootView;
    }
    
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }
}
