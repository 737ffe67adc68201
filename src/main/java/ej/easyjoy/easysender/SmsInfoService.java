package ej.easyjoy.easysender;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;
import android.util.Xml;

import org.xmlpull.v1.XmlSerializer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the SMS messages of the device to an XML file.
 */
public class SmsInfoService {
    private Context mContext;

    public SmsInfoService(Context context) {
        mContext = context;
    }

    public File createXml() {
        File file = new File(mContext.getFilesDir(), "sms.xml");
        // The projection order here also sets the element names, since cursor.getString(i) reads
        // column i of this same array.
        String[] columns = new String[]{"address", "date", "type", "body"};
        Cursor cursor = mContext.getContentResolver().query(Uri.parse("content://sms"), columns, null, null, "date asc");
        try {
            FileOutputStream out = new FileOutputStream(file);
            XmlSerializer serializer = Xml.newSerializer();
            serializer.setOutput(out, "UTF-8");
            serializer.startDocument("UTF-8", true);
            serializer.startTag(null, "smss");
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    serializer.startTag(null, "sms");
                    for (int i = 0; i < columns.length; i++) {
                        serializer.startTag(null, columns[i]);
                        String value = cursor.getString(i);
                        // A null value in the provider becomes an empty element rather than a
                        // missing one.
                        serializer.text(value == null ? "" : value);
                        serializer.endTag(null, columns[i]);
                    }
                    serializer.endTag(null, "sms");
                }
            }
            serializer.endTag(null, "smss");
            serializer.endDocument();
            out.close();
        } catch (IOException e) {
            Log.i("easySender", "createXml exception = " + e);
        } finally {
            // The cursor is closed in finally, so it closes whether writing the XML worked or not.
            if (cursor != null) {
                cursor.close();
            }
        }
        return file;
    }
}
