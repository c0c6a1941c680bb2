package de.draneno.iarbeitsauftrag;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * An Activity that serves as a helper for reading whole text files into one String, with '\n'
 * after every line, the last one included. The two LoadExtTextFile variants read from the app's
 * external files directory and return "" on any IOException. They differ only in charset: the
 * platform default versus UTF-8. LoadFile reads from internal storage through openFileInput, so it
 * needs this activity's context, and it throws IOException to the caller.
 */
public class JCPFunctions extends Activity {
	
	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	public String LoadExtTextFile(String fileName, Context context) {
	    File file = new File(context.getExternalFilesDir(null), fileName);

	    StringBuilder text = new StringBuilder();
	    try {
	        // FileReader decodes with the platform default charset; LoadExtTextFileUTF8 is the
	        // variant with a fixed charset.
	        BufferedReader br = new BufferedReader(new FileReader(file));
	        String line;

	        while ((line = br.readLine()) != null) {
	            // Lines are rejoined with '\n', so "a\r\nb" comes back as "a\nb\n".
	            text.append(line);
	            text.append('\n');
	        }
	        br.close();
	    }
	    catch (IOException e) {
	        e.printStackTrace();
	        // A missing file also ends here, so callers cannot tell it apart from an empty file.
	        return "";
	    }
	    return text.toString();
	}

	public String LoadExtTextFileUTF8(String fileName, Context context) {
		File file = new File(context.getExternalFilesDir(null), fileName);

		StringBuilder text = new StringBuilder();
		try {
			BufferedReader br = new BufferedReader(new InputStreamReader(
					new FileInputStream(file), "UTF8"));
			String line;
			while ((line = br.readLine()) != null) {
				text.append(line);
				text.append('\n');
			}
			br.close();
		} catch (IOException e) {
			e.printStackTrace();
			return "";
		}
		return text.toString();
	}

	public String LoadFile(String fileName) throws IOException {
		final String TAG = "File Reading C good: ";

		StringBuffer fileContent = new StringBuffer();
		// Opens fileName inside this context's private files directory, the one getFilesDir
		// returns.
		FileInputStream fis = openFileInput(fileName);
		InputStreamReader isr = new InputStreamReader(fis);
		BufferedReader bufferedReader = new BufferedReader(isr);
		String readString = bufferedReader.readLine();
		while (readString != null) {
			fileContent.append(readString);
			fileContent.append("\n");
			readString = bufferedReader.readLine();
		}
		bufferedReader.close();
		// Logs the file's full path followed by its whole content.
		Log.d(TAG, getFilesDir() + "/" + fileName
				+ fileContent.toString());
		return fileContent.toString();
	}

	
}
