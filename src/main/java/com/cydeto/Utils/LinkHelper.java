/*
 * Turns parts of a TextView's text into clickable links for hashtags, user mentions or web
 * addresses. Hashtagfy chooses one mode by checking the text for '#', then '@', and otherwise
 * falls back to web addresses alone. The hashtag and mention modes also call stripUnderlines,
 * which recolors their links and removes the underline.
 */
package com.cydeto.Utils;

import android.text.Spannable;
import android.text.TextPaint;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.util.Patterns;
import android.widget.TextView;

import com.cydeto.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LinkHelper {

    public static void Hashtagfy(TextView inputTV){
        CharSequence cs = null;
        if (inputTV != null)
            cs = inputTV.getText();

        if (cs != null && cs.toString().contains("#")) {
            Pattern word = Pattern.compile("#\\w+|" + android.util.Patterns.WEB_URL);
            Linkify.addLinks(inputTV, word, "cydeto://hashtagtoexplore/");

            stripUnderlines(inputTV);
            return;
        }
        if (cs != null && cs.toString().contains("@")) {
            Pattern word = Pattern.compile("@\\w+|" + android.util.Patterns.WEB_URL);
            Linkify.addLinks(inputTV, word, "cydeto://usertoshow/");

            stripUnderlines(inputTV);
            return;
        }
        if (cs != null)
        {
            Pattern word = Patterns.WEB_URL;
            // The transform filter keeps the matched text as the URL, and stripUnderlines is not
            // called, so these links keep the default underlined look.
            Linkify.addLinks(inputTV, word, null, null, new Linkify.TransformFilter() {
                @Override
                public final String transformUrl(final Matcher match, String url) {
                    return match.group();
                }
            });

        }
    }

    /**
     * Every URLSpan is replaced by one with the same URL and the same start and end that draws in
     * the new_following color with no underline. Any failure, such as text that is not Spannable,
     * is printed and the text is left as it was.
     */
    private static void stripUnderlines(TextView textView) {
        int color = textView.getContext().getResources().getColor(R.color.new_following);
        try {
            Spannable s = (Spannable)textView.getText();
            URLSpan[] spans = s.getSpans(0, s.length(), URLSpan.class);
            for (URLSpan span: spans) {
                int start = s.getSpanStart(span);
                int end = s.getSpanEnd(span);
                s.removeSpan(span);
                span = new URLSpanNoUnderline(span.getURL(), color);
                s.setSpan(span, start, end, 0);
            }
            textView.setText(s);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private static class URLSpanNoUnderline extends URLSpan {
        int color = 0;
        public URLSpanNoUnderline(String url, int color) {
            super(url);
            this.color = color;
        }
        /**
         * super runs first so that its link color and underline are then overridden.
         */
        @Override public void updateDrawState(TextPaint ds) {
            super.updateDrawState(ds);
            ds.setUnderlineText(false);
            ds.setColor(color);
        }
    }

}
