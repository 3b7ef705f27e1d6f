package com.midavex.bdclassic.mobile;

import android.app.Activity;
import android.os.Bundle;

public class ActContact extends Activity{

	private static int MAIL_CODE		= 100;

	
    /** Called when the activity is first created. */
    
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only inflates the contact layout; this activity adds no handlers of its own.
        setContentView(R.layout.contact);
    }

}
