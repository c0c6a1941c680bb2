package de.draneno.iarbeitsauftrag;

import android.app.Application;

public class AppWithGlobalData extends Application {

	private String mStringValue;
    private MainActivity myProgrammBasis;

    // Called when the application is starting, before any other application objects have been created
	@Override
    public void onCreate() {
    	// Default set before super.onCreate(); getStringValue returns it until setStringValue
    	// replaces it.
    	mStringValue = "demo-site.example";
        super.onCreate();
    }
	
	public String getStringValue() {
		return mStringValue;
	}

	public void setStringValue(String mStringValue) {
		this.mStringValue = mStringValue;
	}

	/**
	 * Stays null until setMyProgrammBasis is called; ArbAufService dereferences it on every start.
	 */
	public MainActivity getMyProgrammBasis() {
		return myProgrammBasis;
	}

	public void setMyProgrammBasis(MainActivity myProgrammBasis) {
		this.myProgrammBasis = myProgrammBasis;
	}

}
