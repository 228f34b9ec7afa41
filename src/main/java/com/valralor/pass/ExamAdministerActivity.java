/*
 * Runs an exam inside an ExamAdministerFragment. The activity's click handlers forward each button
 * press to that fragment, and the end-of-section dialog text is set to the exam wording.
 */
package com.valralor.pass;

import android.app.Fragment;
import android.os.Bundle;
import android.view.View;

import com.valralor.pass.views.ExamAdministerFragment;
import com.valralor.passengine.emtpasslite.R;

public class ExamAdministerActivity extends BaseAdministerFragmentActivity {

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate, replacing the base class's end dialog text with the
        // exam-specific string.
        endSectionDialogString = getString(R.string.end_exam_dialog);
    }

    protected Fragment createFragment() {
        return new ExamAdministerFragment();
    }

    /**
     * Looks up the fragment by class through the base class and casts it, so the click handlers
     * reach ExamAdministerFragment methods.
     */
    protected ExamAdministerFragment getFragment() {
        return (ExamAdministerFragment) super.getFragment(ExamAdministerFragment.class);
    }

    public void clickSubmitAnswer(View view) {
        getFragment().clickSubmitAnswer(view);
    }
    
    public void clickNextQuestion(View view) {
        getFragment().clickNextQuestion(view);
    }

    public void clickPrevQuestion(View view) {
        getFragment().clickPrevQuestion(view);
    }

    public void clickQuestionImageZoom(View view) {
        getFragment().clickQuestionImageZoom(view);
    }

}
