/*
 * Variant of the rating body that hides the solved buttons, the divider above them and the problem
 * description after every score change, and always shows the suggestion box. Its init tightens the
 * solved-area and tag-area margins. It gathers feedback in a different order from the base class,
 * so solved and score overwrite any values the subclass tags wrote.
 */
package ctrip.android.imkit.widget.dialog;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import ctrip.android.imkit.R;
import ctrip.android.imkit.utils.DensityUtils;
import ctrip.android.imkit.widget.customai.IMKitRateDialog;

import java.util.HashMap;

public abstract class IMKitAbstractRatingTest2 extends IMKitAbstractRatingTest {

    private View solvedParentView;

    protected View solutionLineView;

    protected View problemDescView;

    public IMKitAbstractRatingTest2(Context context, IMKitRatingEventChannel eventChannel, IMKitRatingDialog.IMKitRatingDialogParams dialogParams) {
        super(context, eventChannel, dialogParams);
    }

    @Override
    protected void init(View view) {
        // super.init must run first, because it assigns the tag layout read below through
        // getTagLayout.
        super.init(view);
        solutionLineView = view.findViewById(R.id.view_solution_top);
        problemDescView = view.findViewById(R.id.tv_problem_desc);
        solvedParentView = view.findViewById(R.id.fl_solved);
        ViewGroup.MarginLayoutParams lparams;
        lparams = (ViewGroup.MarginLayoutParams) solvedParentView.getLayoutParams();
        // Margins are changed in place on the existing params object, and a missing params object
        // is skipped.
        if (lparams != null) {
            lparams.topMargin = DensityUtils.dp2px(solvedParentView.getContext(), 8);
            lparams.bottomMargin = DensityUtils.dp2px(solvedParentView.getContext(), 0);
        }
        lparams = (ViewGroup.MarginLayoutParams) getTagLayout().getLayoutParams();
        if (lparams != null) {
            lparams.topMargin = 0;
        }

    }

    @Override
    public void onScoreChanged(int score) {
        // The base class shows the view and hides the suggestion box; these lines then override
        // that for every score.
        super.onScoreChanged(score);
        getSolvedLayout().setVisibility(View.GONE);
        solutionLineView.setVisibility(View.GONE);
        problemDescView.setVisibility(View.GONE);
        setSuggestionEditTextVisible(true);
    }

    @Override
    public HashMap<String, String> getUserFeedback() {
        // Tags are gathered first, then input, solved and score, so the fixed keys win over
        // anything buildUserSelectTags wrote.
        HashMap<String, String> container = getUserOperationContainer();
        buildUserSelectTags(container);
        container.put("input", getSuggestionInput().toString());
        IMKitRateDialog.SubmitRateModel submit = getDialogParams().getSubmitRateModel();
        if (submit.solved == null) {
            container.put("solved", "0");
        } else if (submit.solved) {
            container.put("solved", "Y");
        } else {
            container.put("solved", "N");
        }
        container.put("score", submit.score + "");
        return container;
    }
}
