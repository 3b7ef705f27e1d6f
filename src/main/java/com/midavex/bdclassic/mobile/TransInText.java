/*
 * While the window has focus, a text watcher follows the input field. Going from empty to
 * non-empty sets read mode, and going back to empty sets listen mode. Each switch changes three
 * things together: the ActTranslate mode, the clear button's enabled state and the start button's
 * label. Gaining focus with text present also selects read mode. Losing focus always returns to
 * listen mode and detaches the watcher. The context must be the ActTranslate activity, and failed
 * casts or lookups are swallowed or only logged.
 */
package com.midavex.bdclassic.mobile;

import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

/**
 * Input field that switches the screen between listen mode and read mode as text appears or is
 * cleared. It also empties the output field on its first edit.
 */
public class TransInText extends EditText {

	Context context = null;
	
	public TransInText(Context context) {
		super(context);
		this.context = context;
	}
	
	public TransInText(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	public TransInText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
	}
	
    /**
     * Finds the output field through this view's parent, so the output field must sit under the
     * same parent view.
     */
    private void clearOutText(){
        TransOutText etOutText = (TransOutText) ((View)getParent()).findViewById(R.id.etOutText);
        if(etOutText != null){
            etOutText.setText("");
        }
    }
    
    
    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
    	super.onWindowFocusChanged(hasWindowFocus);
    	if(hasWindowFocus){
        	try{
        		// With empty text on focus gain the current mode is kept and only the watcher is
        		// attached.
        		if(getText().length()>0){
                    ((ActTranslate)context).setBabelMode(ActTranslate.BABEL_MODE_READ);
                    Button btClear = ((Button)((Activity)context).findViewById(R.id.btClear));
                    btClear.setClickable(true);
                    btClear.setEnabled(true);
                    Button btStart = ((Button)((Activity)context).findViewById(R.id.btStart));
                    btStart.setText(context.getString(R.string.bt_read));
                    Log.d("TW", "set to read");
            	}
    			// Sits inside the same try after the casts, so if the context is not an
    			// ActTranslate the exception skips this and no watcher is attached.
    			addTextChangedListener(twInText);
            }catch(Exception e){
            }
        }else{
        	// Runs even when the field still holds text, so losing focus always shows the start
        	// label.
        	try{
                ((ActTranslate)context).setBabelMode(ActTranslate.BABEL_MODE_LISTEN);

        		Button btClear = ((Button)((Activity)context).findViewById(R.id.btClear));
                btClear.setClickable(false);
                btClear.setEnabled(false);
                Button btStart = ((Button)((Activity)context).findViewById(R.id.btStart));
                btStart.setText(context.getString(R.string.bt_start));
                Log.d("TW", "set to listen");
    			// Paired with the add on focus gain, so the watcher is registered only while the
    			// window has focus.
    			removeTextChangedListener(twInText);
            }catch(Exception e){
            }
        }
    }

    TextWatcher twInText = new TextWatcher(){
        // Kept in the single watcher instance, so the output field is cleared on the first edit
        // only, not again after later focus changes.
        boolean bOutTextCleared	= false;
        
		public void afterTextChanged(Editable s) {
            if(!bOutTextCleared){
            	clearOutText();
            	bOutTextCleared = true;
            }
            try{
            	int iMode = ((ActTranslate)context).getBabelMode();
                // Checking the mode first means growing text from 3 to 4 characters does no button
                // work. Only the 0-to-1 and 1-to-0 changes switch modes.
                if(s.length()>0){
                	if(iMode == ActTranslate.BABEL_MODE_LISTEN){
                		((ActTranslate)context).setBabelMode(ActTranslate.BABEL_MODE_READ);
                		Button btClear = ((Button)((Activity)context).findViewById(R.id.btClear));
                        btClear.setClickable(true);
                        btClear.setEnabled(true);
                        Button btStart = ((Button)((Activity)context).findViewById(R.id.btStart));
                        btStart.setText(context.getString(R.string.bt_read));
                        Log.d("TW", "set to read");
                	}
                }else{
                	if(iMode == ActTranslate.BABEL_MODE_READ){

                        ((ActTranslate)context).setBabelMode(ActTranslate.BABEL_MODE_LISTEN);
                		Button btClear = ((Button)((Activity)context).findViewById(R.id.btClear));
                        btClear.setClickable(false);
                        btClear.setEnabled(false);
                        Button btStart = ((Button)((Activity)context).findViewById(R.id.btStart));
                        btStart.setText(context.getString(R.string.bt_start));
                        Log.d("TW", "set to listen");
                	}
                }
            }catch(NullPointerException e){
            	Log.d("TransInText", "NPE");
            }catch(Exception e){
            	Log.d("TransInText", "EXC");
            }
		}
		public void	beforeTextChanged(CharSequence s, int start, int count, int after){
	        // noop
		}
		
		public void	onTextChanged(CharSequence s, int start, int before, int count){
			// noop
		}
	};

}
