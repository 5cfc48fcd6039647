/*
 * Holds one lazily created shared instance with app-wide state: premium purchase flags, the
 * current recording sort column and order, the chosen language, and a database helper used to list
 * recordings that are not in the trash.
 */
package com.synotra.pk.tapeit;

import android.content.Context;

import java.util.ArrayList;

public class Globals {
    private static Globals instance;
    private static DatabaseTapeIt db;
    private static final String SKU_PREMIUM = "premium";

    // We'll need a reference to the Context to use certain services.
    private Context context;

    private String base64EncodedPublicKey;

    private boolean isPremiumPurchased;

    private boolean isPurchasesChecked;

    /**
     * Recordings list newest first by default: date column, descending.
     */
    private String current_sort_col = DatabaseTapeIt.DATE_TIME;
    private String current_sort_order = DatabaseTapeIt.SORT_DESC;

    private String userLanguage = "en"; // For translation to German

    // Use a private constructor to prevent instantiation of this class
    private Globals() {
        base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
    }

    // Synchronized so that only one instance is created
    public static synchronized Globals getInstance(Context context) {
        // The first call fixes the stored context and database for the rest of the process;
        // contexts passed in later calls are ignored.
        if (instance == null) {
            instance = new Globals();
            instance.context = context.getApplicationContext();
            db = new DatabaseTapeIt(context);
        }
        return instance;
    }

    public boolean isItemsPurchased(){
        return isPremiumPurchased;
    }

    public void setPremiumPurchased(boolean isPurchased){
        isPremiumPurchased = isPurchased;
    }

    public ArrayList<RecordingBean> getAllRecordings() {
        // Excludes recordings in the trash.
        ArrayList<RecordingBean> list_array = db.getSortedRecording(current_sort_col, current_sort_order, false);
        return list_array;
    }

    public boolean isPurchasesChecked() {
        return isPurchasesChecked;
    }

    /**
     * One-way: nothing here sets the flag back to false.
     */
    public void setPurchasesChecked(){
        isPurchasesChecked = true;
    }

    // For translation feature
    public void setLanguageGerman(){
        userLanguage = "de";
    }

    public String getLanguage(){
        return userLanguage;
    }

    public String getPublicKey(){
        return base64EncodedPublicKey;
    }

    public String getSkuPremium(){
        return SKU_PREMIUM;
    }
}
