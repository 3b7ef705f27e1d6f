/*
 * Pairs a display language name with its code. toString returns the name for display, and
 * compareTo orders entries by name.
 */
package com.midavex.bdclassic.mobile;

public class SpinnerLang implements Comparable{

    private String sLanguage;
    private String sLangCode;
    
    public SpinnerLang(String sLang, String sCode){
            sLanguage = sLang;
            sLangCode = sCode;
    }

    public final String getLanguage(){
            return sLanguage;
    }

    public final void setLanguage(String sLanguage){
            this.sLanguage = sLanguage;
    }

    public final String getLangCode(){
            return sLangCode;
    }

    public final void setLangCode(String sLangCode){
            this.sLangCode = sLangCode;
    }

    @Override
    public String toString(){
            return sLanguage;
    }

	/**
	 * Swallows any exception and returns -1, so a non-SpinnerLang argument or a null name sorts
	 * this entry first. For example "English" against "French" gives a negative value.
	 */
	public int compareTo(Object o) {
		int iComp = -1;
		try{
			 iComp = sLanguage.compareTo(((SpinnerLang)o).getLanguage());
		}catch (Exception e) {
		}
		return iComp;
	}
}
