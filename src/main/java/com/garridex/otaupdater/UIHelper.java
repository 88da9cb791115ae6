/*
 * Wraps the views of the activity's progress screen so callers can set a title and body, switch
 * between a horizontal bar with two labels and a circular spinner, and show up to two buttons, a
 * checkbox and a release note. The constructor looks every view up once, so the activity's content
 * view must already be set before construction. Otherwise findViewById returns null and later
 * calls fail.
 */
package com.garridex.otaupdater;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.TextView;

public class UIHelper{
	private Activity mActivity;
	private TextView mTitleView;
	private TextView mBodyView;
	private Button mButton1;
	private Button mButton2;
	private ProgressBar mProgressBarCircular;
	private ProgressBar mProgressBarHorizontal;
	private TextView mProgressBarTextView1;
	private TextView mProgressBarTextView2;
	private CheckBox mCheckBox;
	private View mReleaseNoteContainer;
	private TextView mReleaseNoteView;
	/**
	 * Records which progress style is showing, or null once hidden. It is only written, never
	 * read.
	 */
	private ProgressType mProgressType;

	public enum ProgressType{
		HORIZONTAL, CIRCULAR
	}

	public UIHelper(Activity activity){
		mActivity=activity;
		initView();
	}

	private void initView(){
		mTitleView=(TextView)mActivity.findViewById(R.id.progress_view_title);
		mBodyView=(TextView)mActivity.findViewById(R.id.progress_view_text);
		mButton1=(Button)mActivity.findViewById(R.id.button1);
		mButton2=(Button)mActivity.findViewById(R.id.button2);
		mProgressBarCircular=(ProgressBar)mActivity
		        .findViewById(R.id.progress_bar_circular);
		mProgressBarHorizontal=(ProgressBar)mActivity
		        .findViewById(R.id.progress_bar_horizontal);
		mProgressBarTextView1=(TextView)mActivity
		        .findViewById(R.id.progress_bar_text1);
		mProgressBarTextView2=(TextView)mActivity
		        .findViewById(R.id.progress_bar_text2);
		mCheckBox=(CheckBox)mActivity.findViewById(R.id.checkbox);
		mReleaseNoteView=(TextView)mActivity.findViewById(R.id.release_note);
		mReleaseNoteContainer=mActivity
		        .findViewById(R.id.release_note_container);
		// Starting with progress, buttons and checkbox hidden means each screen state only turns
		// on what it uses. The release note container keeps its layout visibility.
		hideProgressBar();
		hideButton1();
		hideButton2();
		hideCheckBox();
	}

	public void setTitle(CharSequence title){
		mTitleView.setText(title);
	}

	public void setContent(CharSequence content){
		mBodyView.setText(content);
	}

	public void showProgressBar(ProgressType type){
		mProgressType=type;
		// Any type other than HORIZONTAL, including null, takes the circular branch, which also
		// hides both progress labels.
		if (mProgressType==ProgressType.HORIZONTAL){
			mProgressBarCircular.setVisibility(View.GONE);
			mProgressBarHorizontal.setVisibility(View.VISIBLE);
			mProgressBarTextView1.setVisibility(View.VISIBLE);
			mProgressBarTextView2.setVisibility(View.VISIBLE);
		}else{
			mProgressBarCircular.setVisibility(View.VISIBLE);
			mProgressBarHorizontal.setVisibility(View.GONE);
			mProgressBarTextView1.setVisibility(View.GONE);
			mProgressBarTextView2.setVisibility(View.GONE);
		}
	}

	public void hideProgressBar(){
		mProgressType=null;
		mProgressBarCircular.setVisibility(View.GONE);
		mProgressBarHorizontal.setVisibility(View.GONE);
		mProgressBarTextView1.setVisibility(View.GONE);
		mProgressBarTextView2.setVisibility(View.GONE);
	}

	/**
	 * Only the horizontal bar receives the value, so updates are invisible while the circular
	 * style is shown. The value is measured against the bar's maximum.
	 */
	public void setProgress(CharSequence text1, CharSequence text2, int progress){
		mProgressBarHorizontal.setProgress(progress);
		mProgressBarTextView1.setText(text1);
		mProgressBarTextView2.setText(text2);
	}

	/**
	 * Calling again replaces both the text and the listener, since a View holds a single click
	 * listener.
	 */
	public void enableButton1(int resId, View.OnClickListener listener){
		mButton1.setText(resId);
		mButton1.setVisibility(View.VISIBLE);
		mButton1.setOnClickListener(listener);
	}

	public void hideButton1(){
		mButton1.setVisibility(View.GONE);
	}

	public void enableButton2(int resId, View.OnClickListener listener){
		mButton2.setText(resId);
		mButton2.setVisibility(View.VISIBLE);
		mButton2.setOnClickListener(listener);
	}

	public void hideButton2(){
		mButton2.setVisibility(View.GONE);
	}

	/**
	 * Passing checked here overwrites any earlier choice the user made.
	 */
	public void enableCheckBox(int resId, boolean checked){
		mCheckBox.setText(resId);
		mCheckBox.setChecked(checked);
		mCheckBox.setVisibility(View.VISIBLE);
	}

	public void hideCheckBox(){
		mCheckBox.setVisibility(View.GONE);
	}

	public boolean isCheckBoxChecked(){
		return mCheckBox.isChecked();
	}

	public void showReleaseNote(String release_note){
		mReleaseNoteView.setText(release_note);
		mReleaseNoteContainer.setVisibility(View.VISIBLE);
	}

	public void hideReleaseNote(){
		mReleaseNoteContainer.setVisibility(View.GONE);
	}
}
