/*
 * Shows the pinboard item held in ApplicationGlobals.selectedPinboardItem, or goes to the splash
 * screen when there is none. onCreate places the banner and sets the title and summary. showFile
 * then picks a view by the lowercased name's ending: an image with tap-to-expand, a video, the
 * audio fragment or a web page. Any other kind goes to fetchFile, which downloads through
 * FetchFileTask into the data folder. The task's onPostExecute opens a .webloc link here or passes
 * other documents to a viewer app. mFetchTask allows only one download at a time.
 */
package com.cyvotro.adelaide_uni;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.cyvotro.adelaide_uni.globals.ApplicationGlobals;
import com.cyvotro.adelaide_uni.item_models.ElockerItem;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.PropertyListParser;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Item view activity: shows the selected pinboard item and its file, chosen by the ending of the
 * item's name.
 */
public class PinboardItemViewActivity extends FragmentActivity {

    private static final String TAG = "PinboardItemView";

    /**
     * The Application object; it holds the selected item and the helpers used for matching
     * endings, folders and progress.
     */
    private ApplicationGlobals appglobals;

    // Progress bar shown while a file downloads
    private View mProgressView;

    /**
     * The full-size overlay shared by both image tap listeners: one fills and shows it, the other
     * hides it.
     */
    private ImageView imgExpanded;

    // Asynchronous file download task
    private FetchFileTask mFetchTask = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pinboard_item_view);

        appglobals = (ApplicationGlobals) getApplication();
        // Without a selected item nothing here can be drawn, so the app goes to the splash screen.
        if (appglobals.selectedPinboardItem == null) {
            // The return matters: the code below reads the item's fields, and finish does not stop
            // onCreate from running on.
            Intent i = new Intent(this, SplashActivity.class);
            startActivity(i);
            finish();
            return;
        }

        // The banner is a framework fragment, so the framework's manager places it
        getFragmentManager().beginTransaction()
                .replace(R.id.fragmentBanner, new SectionsBannerFragment())
                .commit();

        mProgressView = findViewById(R.id.progressBar);
        imgExpanded = (ImageView) findViewById(R.id.imgExpanded);

        ElockerItem item = appglobals.selectedPinboardItem;

        // The title falls back to the file name without its extension
        TextView txtBannerHeading = (TextView) findViewById(R.id.textBannerHeading);
        TextView txtSummary = (TextView) findViewById(R.id.txtSummary);
        String title = null;
        if (item.templateData != null) {
            title = item.templateData.getTitle();
            txtSummary.setText(item.templateData.getSummary());
        }
        // The title comes from templateData when that is present and gives a non-null title;
        // otherwise the trimmed file name is used.
        txtBannerHeading.setText(title != null ? title : appglobals.checkAndTrimExtension(item.getName()));
        txtBannerHeading.setSelected(true);

        showFile(item);
    }

    /**
     * Shows the item's file in the view that suits its kind.
     */
    private void showFile(ElockerItem item) {
        // The name is lowercased before matching, so its case does not change its kind when the
        // ending arrays are lower case.
        String fileName = item.getName().toLowerCase();
        final String fileUrl = item.getFileViewUrl();

        // The checks run in order and the first matching kind wins; a name that matches none falls
        // through to a download.
        if (isOfKind(fileName, R.array.fileEndingImage)) {
            findViewById(R.id.layoutImagePreview).setVisibility(View.VISIBLE);
            ImageView imgPreview = (ImageView) findViewById(R.id.imgPreview);
            Picasso.with(this).load(fileUrl).into(imgPreview);

            // A tap shows the image expanded, another tap closes it
            imgPreview.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each tap loads the expanded image again from the same address.
                    Picasso.with(PinboardItemViewActivity.this).load(fileUrl).into(imgExpanded);
                    imgExpanded.setVisibility(View.VISIBLE);
                }
            });
            imgExpanded.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    imgExpanded.setVisibility(View.GONE);
                }
            });
        } else if (isOfKind(fileName, R.array.fileEndingVideo)) {
            findViewById(R.id.layoutThumbnail).setVisibility(View.VISIBLE);
            VideoView videoView = (VideoView) findViewById(R.id.videoView);
            // Gives the video on-screen play, pause and seek controls.
            videoView.setMediaController(new MediaController(this));
            videoView.setVideoURI(Uri.parse(fileUrl));
            videoView.start();
        } else if (isOfKind(fileName, R.array.fileEndingAudio)) {
            AudioPlayerFragment fragmentAudioPlayer = new AudioPlayerFragment();
            // The key must be "audioUrl", because AudioPlayerFragment reads that argument when it
            // builds its view.
            Bundle bundle = new Bundle();
            bundle.putString("audioUrl", fileUrl);
            fragmentAudioPlayer.setArguments(bundle);
            // The support manager is used because AudioPlayerFragment is a support Fragment,
            // unlike the framework banner above.
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.layoutAudioController, fragmentAudioPlayer)
                    .commit();
            findViewById(R.id.layoutAudioController).setVisibility(View.VISIBLE);
        } else if (isOfKind(fileName, R.array.fileEndingWebText)) {
            showWebPage(fileUrl);
        } else {
            // Links and other documents are fetched first
            fetchFile(item);
        }
    }

    private boolean isOfKind(String fileName, int fileEndingsId) {
        // Tests the name against every entry of the string-array resource through the globals'
        // ends-with helper.
        return appglobals.checkEndsWithInStringArray(fileName, getResources().getStringArray(fileEndingsId));
    }

    private void showWebPage(String url) {
        WebView webView = (WebView) findViewById(R.id.webView);
        // With a plain WebViewClient, links that are followed load inside this WebView rather than
        // in another app.
        webView.setWebViewClient(new WebViewClient());
        webView.setVisibility(View.VISIBLE);
        webView.loadUrl(url);
    }

    /**
     * Downloads the item's file into the data folder; a .webloc link is then opened here, any
     * other document is handed to an app that views its type.
     */
    private void fetchFile(ElockerItem item) {
        String fileName = item.getName();
        boolean isWebloc = isOfKind(fileName.toLowerCase(), R.array.fileEndingWebloc);
        String mimeType = null;
        if (!isWebloc) {
            // The extension is the text after the last dot, so "Notes.PDF" gives "pdf". With no
            // dot, lastIndexOf gives -1 and the whole name is taken, so the contains check is
            // needed as well.
            String extension = fileName.substring(fileName.lastIndexOf(".") + 1).toLowerCase();
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            if (!fileName.contains(".") || mimeType == null) {
                Toast.makeText(this, R.string.no_extension, Toast.LENGTH_LONG).show();
                return;
            }
        }

        // A missing folder has already been reported by getDataFolder
        File folder = appglobals.getDataFolder(this, "/files");
        if (folder == null) {
            return;
        }
        // The folder was returned but is not a directory, so the file cannot be written there.
        if (!folder.isDirectory()) {
            Toast.makeText(this, R.string.folder_creationfailed, Toast.LENGTH_LONG).show();
            return;
        }

        // While a download is running, further calls do nothing; onPostExecute clears the field
        // again.
        if (mFetchTask == null) {
            Toast.makeText(this, R.string.downloading_file, Toast.LENGTH_SHORT).show();
            appglobals.showProgress(mProgressView, true);
            // The file is saved under the item's own name, and FileOutputStream overwrites any
            // earlier copy. A null mimeType tells the task this is a .webloc link.
            mFetchTask = new FetchFileTask(item.getFileViewUrl(), new File(folder, fileName), mimeType);
            mFetchTask.execute();
        }
    }

    /**
     * Reads the address a .webloc file points to, or null when it holds none.
     */
    private String readWeblocUrl(File file) {
        try {
            // The file must parse to a dictionary; a parse error or a different root type lands in
            // the catch and gives null.
            NSObject url = ((NSDictionary) PropertyListParser.parse(file)).objectForKey("URL");
            return url == null ? null : url.toString();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * An inner class, so it can reach the activity's mFetchTask, appglobals and showWebPage.
     */
    public class FetchFileTask extends AsyncTask<Void, Void, Boolean> {

        private final String fileUrl;
        private final File file;
        private final String mimeType; // null for a .webloc link

        FetchFileTask(String fileUrl, File file, String mimeType) {
            this.fileUrl = fileUrl;
            this.file = file;
            this.mimeType = mimeType;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            HttpURLConnection urlConnection = null;
            try {
                // For an HTTP error status, getInputStream throws an IOException, so the task
                // reports failure.
                urlConnection = (HttpURLConnection) new URL(fileUrl).openConnection();
                InputStream in = urlConnection.getInputStream();
                OutputStream out = new FileOutputStream(file);
                // The file is copied 8 KB at a time until read returns -1 at the end of the
                // stream.
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
                out.close();
                in.close();
                // Gives true only after every byte has been written and both streams are closed.
                return true;
            } catch (IOException e) {
                e.printStackTrace();
                // false makes onPostExecute show the error toast.
                return false;
            } finally {
                // Runs on success and on failure alike.
                if (urlConnection != null) urlConnection.disconnect();
            }
        }

        @Override
        protected void onPostExecute(Boolean fetched) {
            // Runs on the main thread. Clearing the field first lets a later fetchFile start a new
            // download.
            mFetchTask = null;
            appglobals.showProgress(mProgressView, false);

            if (!fetched) {
                Toast.makeText(getBaseContext(), R.string.login_othererror, Toast.LENGTH_LONG).show();
            } else if (mimeType == null) {
                String url = readWeblocUrl(file);
                if (url == null) {
                    Toast.makeText(getBaseContext(), R.string.webloc_no_url, Toast.LENGTH_LONG).show();
                } else {
                    showWebPage(url);
                }
            } else {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // The saved file goes out as a file URI with the type found from its extension.
                intent.setDataAndType(Uri.fromFile(file), mimeType);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(getBaseContext(), R.string.no_application, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Handles taps on the header; the header goes back.
     */
    public void itemSelected(View v) {
        // Only the header reacts; any other view is ignored.
        switch (v.getId()) {
            case R.id.layoutHeader:
                onBackPressed();
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // finish, followed by the override, makes this screen slide out to the right while the one
        // below stays still.
        super.onBackPressed();
        finish();
        overridePendingTransition(R.anim.stay_still, R.anim.slide_out_right);
    }
}
