/*
 * Lets the user edit the memo of the closing record named by the "closingID" intent extra, and
 * shows the closing number in the title when one is set. onCreate loads the record and fills the
 * input. Both buttons write the typed text back with setMemo before finishing, with result 1002
 * for the left button and 1001 for the right.
 */
package com.brideto.cashbox.view.closingruns;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import app.model.DaldaFen;

import com.brideto.cashbox.samposone.R;
import app.ui2.BaseActivity;

public class DaldaFenStepMemoTextActivity extends BaseActivity {

	private TextView	titleView;
	private EditText	memoInput;
	
	private DaldaFen	closing;

	private void saveMemo() {
		closing.setMemo(memoInput.getText().toString());
	}

	private void loadMemo() {
		memoInput.setText(closing.getMemo());
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_closing_run_step_memotext);

		titleView = findViewById(R.id.titleTextView);
		memoInput = findViewById(R.id.memoTextInput);
		
		// -1 is the value used when the extra is absent.
		long id = getIntent().getLongExtra("closingID", -1);
		closing = DaldaFen.findDaldaFen(id);
		
		if (closing.getNumber().length() > 0) {
			titleView.setText( getString(R.string.lbl_closing) + " " + closing.getNumber() );
		}
		else {
			titleView.setText( getString(R.string.lbl_closing) );			
		}

		loadMemo();
	}

	public void onLeftBtnClick(View source) {
		// The left button also stores the text, so going back keeps the edit just as going forward
		// does.
		saveMemo();
		setResult(1002, new Intent());
		finish();
	}

	public void onRightBtnClick(View source) {
		saveMemo();
		setResult(1001, new Intent());
		finish();
	}

}
