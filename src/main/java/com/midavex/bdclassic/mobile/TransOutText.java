/*
 * Output field that enables the repeat button when it holds text and disables it when emptied.
 * Edits are watched only while the window has focus. On focus gain with text present it enables
 * repeat and attaches the watcher, and on focus loss it detaches it. The context must be an
 * Activity holding btRepeat, and errors are logged or swallowed.
 */
package com.midavex.bdclassic.mobile;

import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.Button;
import android.widget.EditText;

public class TransOutText extends EditText {

	Context context = null;
	
	public TransOutText(Context context) {
		super(context);
		this.context = context;
	}
	
	public TransOutText(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	public TransOutText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
	}
	
    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
    	super.onWindowFocusChanged(hasWindowFocus);
    	if(hasWindowFocus){
        	try{
        		// Gaining focus with empty text does not disable repeat. Only a later edit that
        		// empties the field does.
        		if(getText().length() > 0){
                	Button btRepeat = ((Button)((Activity)context).findViewById(R.id.btRepeat));
                	btRepeat.setClickable(true);
                	btRepeat.setEnabled(true);
            	}
    			addTextChangedListener(twOutText);
            }catch(Exception e){
            }
        }else{
        	try{
    			// Edits made while unfocused leave the button unchanged until the next focus gain,
    			// which re-enables it only if text is present.
    			removeTextChangedListener(twOutText);
            }catch(Exception e){
            }
        }
    }
    
    TextWatcher twOutText = new TextWatcher(){
        
		public void afterTextChanged(Editable s) {
            try{
                // Unlike the focus check, this branch also disables on empty text, so clearing the
                // output, as TransInText does on its first edit, turns repeat off.
                if(s.length() > 0){
                	Button btRepeat = ((Button)((Activity)context).findViewById(R.id.btRepeat));
                	btRepeat.setClickable(true);
                	btRepeat.setEnabled(true);
                }else{
                	Button btRepeat = ((Button)((Activity)context).findViewById(R.id.btRepeat));
                	btRepeat.setClickable(false);
                	btRepeat.setEnabled(false);
                }
            }catch(NullPointerException e){
            	Log.d("TransOutText", "NPE");
            }catch(Exception e){
            	Log.d("TransOutText", "EXC");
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
