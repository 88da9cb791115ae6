package com.garridex.otaupdater;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.ListFragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Holds a list of menu titles and a details pane. The parent OTAUpdateActivity fills the details
 * pane for the selected index.
 */
public class FragmentLayout extends Fragment {


    /**
     * This is the secondary fragment, displaying the details of a particular
     * item.
     */
    public static class DetailsFragment extends Fragment {

        /**
         * HORIZONTAL shows the bar with its two text lines. CIRCULAR shows only the spinner.
         */
        public static enum ProgressType {
            HORIZONTAL,
            CIRCULAR
        }

        private TextView titleView;
        private TextView bodyView;
        private ProgressBar progressBarHorizontal;
        private ProgressBar progressBarCircular;
        private TextView progressBarTextView1;
        private TextView progressBarTextView2;
        private Button button1;
        private Button button2;
        private CheckBox checkBox;

        /**
         * Null while no progress bar is shown.
         */
        private ProgressType progressType;


        /**
         * Create a new instance of DetailsFragment, initialized to show the
         * text at 'index'.
         */
        public static DetailsFragment newInstance(int index) {
            // The index is kept in the arguments bundle rather than a field, so it survives when
            // the framework recreates the fragment through the no-argument constructor.
            DetailsFragment f = new DetailsFragment();

            // Supply index input as an argument.
            Bundle args = new Bundle();
            args.putInt("index", index);
            f.setArguments(args);

            return f;
        }

        public int getShownIndex() {
            // Returns 0 when no index argument was supplied.
            return getArguments().getInt("index", 0);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState) {
            // When null is returned, the view fields stay unset and the setters below must not be
            // called.
            if (container == null) {
                // We have different layouts, and in one of them this
                // fragment's containing frame doesn't exist. The fragment
                // may still be created from its saved state, but there is
                // no reason to try to create its view hierarchy because it
                // won't be displayed.
                return null;
            }

            View v = inflater.inflate(R.layout.progress_view, container, false);

            titleView = (TextView) v.findViewById(R.id.progress_view_title);
            bodyView = (TextView) v.findViewById(R.id.progress_view_text);
            button1 = (Button) v.findViewById(R.id.button1);
            button2 = (Button) v.findViewById(R.id.button2);
            progressBarCircular = (ProgressBar) v.findViewById(R.id.progress_bar_circular);
            progressBarHorizontal = (ProgressBar) v.findViewById(R.id.progress_bar_horizontal);
            progressBarTextView1 = (TextView) v.findViewById(R.id.progress_bar_text1);
            progressBarTextView2 = (TextView) v.findViewById(R.id.progress_bar_text2);
            checkBox = (CheckBox) v.findViewById(R.id.checkbox);

            // All optional controls start hidden, and only the ones the activity enables become
            // visible.
            hideProgressBar();
            hideButton1();
            hideButton2();
            hideCheckBox();

            // This must come after the hide calls, so nothing the activity shows gets hidden
            // again. The cast throws if the fragment is hosted by any other activity.
            OTAUpdateActivity parentActivity = (OTAUpdateActivity) getActivity();
            parentActivity.updateContentsForIndex(getShownIndex());

            return v;
        }

        public void setTitle(CharSequence title){
            titleView.setText(title);
        }

        public void setContent(CharSequence content){
            bodyView.setText(content);
        }

        /**
         * Any value other than HORIZONTAL, including null, shows the circular spinner.
         */
        public void showProgressBar(ProgressType type){
            progressType = type;
            if(progressType == ProgressType.HORIZONTAL){
                progressBarCircular.setVisibility(ProgressBar.GONE);
                progressBarHorizontal.setVisibility(ProgressBar.VISIBLE);
                progressBarTextView1.setVisibility(TextView.VISIBLE);
                progressBarTextView2.setVisibility(TextView.VISIBLE);
            } else {
                // Circular progress
                progressBarCircular.setVisibility(ProgressBar.VISIBLE);
                progressBarHorizontal.setVisibility(ProgressBar.GONE);
                progressBarTextView1.setVisibility(TextView.GONE);
                progressBarTextView2.setVisibility(TextView.GONE);
            }
        }

        public void hideProgressBar(){
            progressType = null;
            progressBarCircular.setVisibility(ProgressBar.GONE);
            progressBarHorizontal.setVisibility(ProgressBar.GONE);
            progressBarTextView1.setVisibility(TextView.GONE);
            progressBarTextView2.setVisibility(TextView.GONE);
        }

        /**
         * Only the horizontal bar and its texts change, so this has no visible effect unless
         * HORIZONTAL is shown.
         */
        public void setProgress(CharSequence text1, CharSequence text2, int progress){
            progressBarHorizontal.setProgress(progress);
            progressBarTextView1.setText(text1);
            progressBarTextView2.setText(text2);
        }

        /**
         * resId must be a string resource. The listener replaces any earlier one.
         */
        public void enableButton1(int resId, View.OnClickListener listener){
            button1.setText(resId);
            button1.setVisibility(Button.VISIBLE);
            button1.setOnClickListener(listener);
        }

        public void hideButton1(){
            button1.setVisibility(Button.GONE);
        }

        public void enableButton2(int resId, View.OnClickListener listener){
            button2.setText(resId);
            button2.setVisibility(Button.VISIBLE);
            button2.setOnClickListener(listener);
        }

        public void hideButton2(){
            button2.setVisibility(Button.GONE);
        }

        /**
         * resId must be a string resource. The checked state is overwritten on every call.
         */
        public void enableCheckBox(int resId, boolean isChecked){
            checkBox.setText(resId);
            checkBox.setChecked(isChecked);
            checkBox.setVisibility(CheckBox.VISIBLE);
        }

        public void hideCheckBox(){
            checkBox.setVisibility(CheckBox.GONE);
        }

        public boolean isCheckBoxChecked(){
            return checkBox.isChecked();
        }
    }

    /**
     * List of menu titles. In dual-pane mode it shows details beside the list; otherwise each
     * click launches a new activity.
     */
    public static class TitlesFragment extends ListFragment {
        boolean mDualPane;
        /**
         * Persisted under "curChoice" so the selection survives recreation.
         */
        int mCurCheckPosition = 0;

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);

            setListAdapter(new MenuAdapter(getActivity(),
                    android.R.layout.simple_list_item_activated_1,
                    ((OTAUpdateActivity) getActivity()).getMenuItems()));

            // Check to see if we have a frame in which to embed the details
            // fragment directly in the containing UI.
            View detailsFrame = getActivity().findViewById(R.id.otaupdater_main_frame);
            // Dual-pane mode applies only when the details frame exists in this layout and is
            // visible.
            mDualPane = detailsFrame != null
                    && detailsFrame.getVisibility() == View.VISIBLE;

            if (savedInstanceState != null) {
                // Restore last state for checked position.
                mCurCheckPosition = savedInstanceState.getInt("curChoice", 0);
            }

            // In single-pane mode nothing is opened automatically on restore, which avoids
            // relaunching an activity each time.
            if (mDualPane) {
                // In dual-pane mode, the list view highlights the selected
                // item.
                getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
                // Make sure our UI is in the correct state.
                showDetails(mCurCheckPosition);
            }

            // Note we don't handle resizing from dual to single pane.
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            // This key must match the one read back in onActivityCreated.
            outState.putInt("curChoice", mCurCheckPosition);
        }

        @Override
        public void onListItemClick(ListView l, View v, int position, long id) {
            showDetails(position);
        }

        private void showDetails(int index) {
            mCurCheckPosition = index;

            if (mDualPane) {
                // We can display everything in-place with fragments, so update
                // the list to highlight the selected item and show the data.
                getListView().setItemChecked(index, true);

                // Check what fragment is currently shown, replace if needed.
                DetailsFragment details = (DetailsFragment) getFragmentManager()
                        .findFragmentById(R.id.otaupdater_main_frame);
                // The replace is skipped when the same index is already shown, which avoids a
                // redundant fade and rebuild.
                if (details == null || details.getShownIndex() != index) {
                    // Make new fragment to show this selection.
                    details = DetailsFragment.newInstance(index);

                    // Execute a transaction, replacing any existing fragment
                    // with this one inside the frame.
                    FragmentTransaction ft = getFragmentManager()
                            .beginTransaction();
                    ft.replace(R.id.otaupdater_main_frame, details);
                    ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                    ft.commit();
                }

            } else {
                // Otherwise we need to launch a new activity to display
                // the selected item.
                Intent intent = new Intent();
                // Relaunches the same activity class and passes the chosen index as the "index"
                // extra.
                intent.setClass(getActivity(), OTAUpdateActivity.class);
                intent.putExtra("index", index);
                startActivity(intent);
            }
        }
    }
}
