/*
 * Turns every regex match in a TextView's text into a colored span that either links to one fixed
 * URL or runs one click listener. Both paths copy the text into a SpannableString, add a pair of
 * spans per match and set the text back. They then make sure a LinkMovementMethod is installed so
 * that taps reach the spans.
 */
package net.fenvedex.eform.util.network;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.TextView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CustomLinkify {

    public static final void addLinks(TextView textView, Pattern pattern, final String link, int color) {

        SpannableString spannable = SpannableString.valueOf(textView.getText());
        // The text and movement method are left untouched when the pattern finds no match.
        if (addLinks(spannable, pattern, link, color)) {
            textView.setText(spannable);
            addLinkMovementMethod(textView);
        }
    }

    private static final boolean addLinks(Spannable spannable, Pattern pattern, final String link, int color) {

        boolean hasLinks = false;
        Matcher m = pattern.matcher(spannable);

        while (m.find()) {
            // The whole match links to link, not to the matched text, so every match opens the
            // same target.
            applyLink(link, m.start(), m.end(), spannable);
            applyColor(color, m.start(), m.end(), spannable);
            hasLinks = true;
        }
        return hasLinks;
    }

    private static final void applyLink(String link, int start, int end, Spannable text) {

        URLSpan span = new URLSpan(link);
        // Exclusive on both ends, so text typed right at a match's edge does not join the link.
        text.setSpan(span,
                start,
                end,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    private static final void applyColor(int color, int start, int end, Spannable text) {
        ForegroundColorSpan fcs = new ForegroundColorSpan(color);
        text.setSpan(fcs,
                start,
                end,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    private static final void addLinkMovementMethod(TextView textView) {

        MovementMethod m = textView.getMovementMethod();
        // An existing LinkMovementMethod is kept, and nothing is installed when the view has links
        // set as not clickable.
        if ((m == null || !(m instanceof LinkMovementMethod))) {
            if (textView.getLinksClickable()) {
                textView.setMovementMethod(LinkMovementMethod.getInstance());
            }
        }
    }

    public static final void addClick(final TextView textView, Pattern pattern, int color, final View.OnClickListener clickListener) {
        SpannableString text = SpannableString.valueOf(textView.getText());
        Matcher m = pattern.matcher(text);

        // Every match shares the one listener, which receives the view but not which match was
        // tapped.
        while (m.find()) {
            text.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    clickListener.onClick(widget);
                }
            }, m.start(), m.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            ForegroundColorSpan fcs = new ForegroundColorSpan(color);
            text.setSpan(fcs, m.start(), m.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        // Unlike addLinks, the text and movement method are set even when nothing matched,
        // replacing any movement method already there.
        textView.setText(text);
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }



}
