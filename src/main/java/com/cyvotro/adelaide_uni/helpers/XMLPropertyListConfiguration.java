package com.cyvotro.adelaide_uni.helpers;

import android.util.Log;

import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;
import com.dd.plist.XMLPropertyListParser;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads the property list held in an eLocker reply into mPlistHashMap: integers as Long, other
 * values as their plain Java form. A reply with no readable property list leaves the map empty.
 */
public class XMLPropertyListConfiguration {

    private static final String TAG = "XMLPropertyListConfig";

    public HashMap<String, Object> mPlistHashMap = new HashMap<String, Object>();

    public XMLPropertyListConfiguration(InputStream inputStream) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            // The whole reply is read first, since the property list can sit anywhere in it.
            while ((count = inputStream.read(buffer)) != -1) {
                bytes.write(buffer, 0, count);
            }
            String reply = bytes.toString("UTF-8");

            // The property list sits inside the reply's message wrapper
            int start = reply.indexOf("<plist");
            // The last closing tag is used, and end + 8 keeps the eight characters of "</plist>":
            // start 10, end 100 gives substring(10, 108).
            int end = reply.lastIndexOf("</plist>");
            // No opening tag, or no closing tag after it, leaves the map empty.
            if (start >= 0 && end > start) {
                NSObject root = XMLPropertyListParser.parse(reply.substring(start, end + 8).getBytes("UTF-8"));
                // A root that is not a dictionary also leaves the map empty.
                if (root instanceof NSDictionary) {
                    for (Map.Entry<String, NSObject> entry : ((NSDictionary) root).entrySet()) {
                        NSObject value = entry.getValue();
                        // Integers are stored as Long whatever their size, so callers can always
                        // cast them to Long.
                        if (value instanceof NSNumber && ((NSNumber) value).type() == NSNumber.INTEGER) {
                            mPlistHashMap.put(entry.getKey(), ((NSNumber) value).longValue());
                        } else {
                            mPlistHashMap.put(entry.getKey(), value.toJavaObject());
                        }
                    }
                }
            }
        } catch (Exception e) {
            // A failure is only logged. Entries put before it stay in the map.
            Log.d(TAG, e.toString());
        }
    }
}
