/*
 * Builds the privacy dialog's views in code: a bold centred title, a scrolling text area and a row
 * of two equal-width buttons, all sized from display density and the screen's shorter side. The
 * text area switches between two texts through reLoad and showPolicy, which both reset the scroll
 * and change the right button's label. rightText keeps the caller's label so reLoad can restore it
 * after the policy view replaced it. Strings are looked up by name through ResUtil, so every name
 * used here must exist in the host app.
 */
package com.fenrotec.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.fenrotec.utils.ResUtil;

/**
 * The content of PrivaceDialog: a title, the privacy notice and a left (refuse) and right (agree)
 * button. The notice links to the full policy; while the policy is shown the right button reads
 * "back" (qg_dialog_ui_btn_tv_back), the left one is hidden, and reLoad() brings the notice back.
 */
public class PrivaceDialogLayout extends LinearLayout {
    private final TextView titleView;
    private final ScrollView contentScroll;
    private final TextView contentView;
    private final Button leftButton;
    private final Button rightButton;
    private String rightText;

    public PrivaceDialogLayout(Context context) {
        super(context);
        setOrientation(VERTICAL);
        // All spacing is in dp: dp(16) on a density-2.0 screen gives 32 px of padding, and half of
        // that, 16 px, becomes the text area's top and bottom margins.
        int pad = dp(16);
        setPadding(pad, pad, pad, pad);
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.WHITE);
        background.setCornerRadius(dp(8));
        setBackground(background);

        titleView = new TextView(context);
        titleView.setTextSize(18);
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        titleView.setTextColor(Color.BLACK);
        titleView.setGravity(Gravity.CENTER);
        addView(titleView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        contentScroll = new ScrollView(context);
        contentView = new TextView(context);
        contentView.setTextSize(14);
        contentView.setTextColor(Color.DKGRAY);
        // LinkMovementMethod is what makes the ClickableSpan set in reLoad respond to taps;
        // without it the link text would do nothing.
        contentView.setMovementMethod(LinkMovementMethod.getInstance());
        contentScroll.addView(contentView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // The text area has a fixed height of 40% of the shorter screen side, e.g. 432 px on a
        // 1080x2400 screen, so long text scrolls inside it instead of making the dialog taller.
        LayoutParams contentParams = new LayoutParams(LayoutParams.MATCH_PARENT, (int) (shortSide() * 0.4f));
        contentParams.topMargin = pad / 2;
        contentParams.bottomMargin = pad / 2;
        addView(contentScroll, contentParams);

        LinearLayout buttons = new LinearLayout(context);
        buttons.setOrientation(HORIZONTAL);
        leftButton = new Button(context);
        rightButton = new Button(context);
        // Width 0 with weight 1 on both buttons splits the row evenly, whatever the label lengths.
        buttons.addView(leftButton, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        buttons.addView(rightButton, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        addView(buttons, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        // This runs before any setter, so rightText is still null here and the right button starts
        // empty until setRightButton supplies a label.
        reLoad();
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    public void setLeftButton(String text) {
        leftButton.setText(text);
    }

    public void setRightButton(String text) {
        // Saved so reLoad can put this label back after showPolicy replaced it with the back text.
        rightText = text;
        rightButton.setText(text);
    }

    public Button getLeftButton() {
        return leftButton;
    }

    public Button getRightButton() {
        return rightButton;
    }

    /** Shows the privacy notice (with its link to the full policy) and both buttons again. */
    public void reLoad() {
        String notice = string("qg_privace_content");
        String link = string("qg_privace_link");
        SpannableString text = new SpannableString(notice);
        // The link is found by a plain text search; if the notice does not contain the link text,
        // no span is set and the notice offers no way to open the policy.
        int start = notice.indexOf(link);
        if (start >= 0) {
            text.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    showPolicy();
                }
            }, start, start + link.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        contentView.setText(text);
        // The scroll resets to the top because the same ScrollView is reused for both texts.
        contentScroll.scrollTo(0, 0);
        rightButton.setText(rightText);
        leftButton.setVisibility(VISIBLE);
    }

    /** The dialog's size: 90% of the screen's shorter side wide, as high as the content. */
    public ViewGroup.LayoutParams getMyLayoutParams() {
        // 90% of the shorter side, e.g. 972 px on a 1080x2400 screen, so the width is the same in
        // portrait and landscape.
        return new ViewGroup.LayoutParams((int) (shortSide() * 0.9f), ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    private void showPolicy() {
        contentView.setText(string("qg_privace_policy"));
        contentScroll.scrollTo(0, 0);
        rightButton.setText(string("qg_dialog_ui_btn_tv_back"));
        leftButton.setVisibility(GONE);
    }

    private String string(String name) {
        // A name the app lacks gives id 0, and getString then throws Resources.NotFoundException.
        return getContext().getString(ResUtil.getStringID(name, getContext()));
    }

    private int shortSide() {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        return Math.min(dm.widthPixels, dm.heightPixels);
    }

    private int dp(int value) {
        // The cast truncates toward zero: 8 dp at density 1.3 is 10.4, which becomes 10 px.
        return (int) (value * getResources().getDisplayMetrics().density);
    }
}
