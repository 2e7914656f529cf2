/*
 * Converts text with inline links, written as <url text="label">target</url>, into a
 * SpannableString whose labels carry URLSpans. createListOfSpanText cuts the text into pieces at
 * each closing tag, parses each tag with XmlPullParser and records the visible text, target and a
 * provisional start for each piece, plus any trailing plain text. createSpannableString then joins
 * the pieces, turns the provisional starts into absolute offsets and attaches a URLSpan to each
 * linked piece. Text without both an opening tag and a closing tag is wrapped unchanged.
 */
package com.garrafen.poiloaderpro.helpers;

import android.text.SpannableString;
import android.text.style.URLSpan;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

// Links in the text are written as <url text="link text">address</url>

public class SpannableText {
    private final static String TAG = SpannableText.class.getSimpleName();
    private String originalText;
    private SpannableString spannableString;

    private ArrayList<SpanText> listOfSpanText;

    public SpannableText(String str) {
        this.originalText = str;

        // Link parsing runs only when both the opening form with its text attribute and a closing
        // tag appear; otherwise listOfSpanText stays null.
        if(originalText.contains("<url text=\"") && originalText.contains("</url>")) {
            createListOfSpanText();
            this.spannableString = createSpannableString();
        } else {
            this.spannableString = new SpannableString(this.originalText);
        }
    }

    public SpannableString getSpannableString() {
        return this.spannableString;
    }

    private void createListOfSpanText() {
        String str = this.originalText;
        listOfSpanText = new ArrayList<SpanText>();

        // Each pass consumes the text up to and including the next closing tag, so the loop ends
        // once no complete tag remains.
        while(str.contains("<url") && str.contains("</url>")) {
            int pos = str.indexOf("</url>") + "</url>".length();

            String segment = str.substring(0,pos);
            // segment is a prefix of str, so the first match is at the start and removing it
            // leaves the rest; Pattern.quote keeps characters in the text from acting as regex
            // syntax.
            str = str.replaceFirst(Pattern.quote(segment), "");

            int pos2 = segment.indexOf("<url");
            // Only the tag itself, from its opening "<url" to the end of the closing tag, goes to
            // the parser; text before it stays in segment.
            String str_xml = segment.substring(pos2, pos);

            String url = "";
            String text = "";

            try {
                XmlPullParserFactory xmlFactoryObject = XmlPullParserFactory.newInstance();
                XmlPullParser myparser = xmlFactoryObject.newPullParser();
                int event = myparser.getEventType();
                InputStream stream = new ByteArrayInputStream(str_xml.getBytes());

                myparser.setInput(stream, null);
                // The label comes from the text attribute and the target from the element's inner
                // text.
                while(event != XmlPullParser.END_DOCUMENT) {
                    if(event == XmlPullParser.START_TAG) {
                        String name = myparser.getName();
                        if(name.equals("url")) {
                            text = myparser.getAttributeValue(null, "text");
                            url = myparser.nextText();
                        }
                    }

                    event = myparser.next();
                }

                if(text.length() > 0)
                    segment = segment.replace(str_xml,"");
                else
                    segment = segment.replace(str_xml,"");
            } catch (Exception e) {

                e.printStackTrace();
                Log.d(TAG, e.toString());
            }

            // The tag is removed again outside the try, so it is dropped from segment even when
            // parsing throws.
            if(text.length() > 0)
                segment = segment.replace(str_xml,"");
            else
                segment = segment.replace(str_xml,"");

            // An empty segment means the tag opened the piece, so the piece is just the label
            // starting at 0.
            if(segment.length() == 0) {
                SpanText spanText = new SpanText(text, url, 0, text.length());
                listOfSpanText.add(spanText);
            } else {
                // Leading plain text is kept in front of the label. For "Go <url
                // text=\"map\">addr</url>", pos2 is 3, the piece is "Go map" and its provisional
                // start is 2.
                String tempstr = segment.substring(0, pos2)+text;

                SpanText spanText = new SpanText(tempstr, url, pos2-1, tempstr.length());
                listOfSpanText.add(spanText);
            }
        }

        if(str.length() > 0) {
            // Text after the last tag becomes a piece with no target and gets no span.
            SpanText spanText = new SpanText(str, null, 0, 0);
            listOfSpanText.add(spanText);
        }
    }

    private SpannableString createSpannableString() {
        String str = "";

        for(int i = 0; i<this.listOfSpanText.size(); i++) {
            SpanText spanText = this.listOfSpanText.get(i);

            if(spanText.getUrl() == null) {
                str = str+spanText.getString();
            } else {
                // Adding 1 undoes the pos2-1 stored for pieces with leading text: for "Go map"
                // with nothing before it, the start is 0+2+1=3 and the end is 6, which spans
                // "map". Pieces that began with a tag were stored with 0 and need no correction.
                int start = str.length()+spanText.getStart()+1;
                if(spanText.getStart() == 0)
                    start = str.length()+spanText.getStart();
                str = str+spanText.getString();
                spanText.setStart(start);
                int end = str.length();
                spanText.setEnd(end);
            }
        }

        SpannableString spannableString = new SpannableString(str);

        for(int i = 0; i<this.listOfSpanText.size(); i++) {
            SpanText spnText = this.listOfSpanText.get(i);

            if(spnText.getUrl() != null) {
                // Flags 0 gives the span the default behaviour and no extra options.
                spannableString.setSpan(
                        new URLSpan(spnText.getUrl()), spnText.getStart(),spnText.getEnd(),
                        0 /* Flags */
                );
            }
        }

        return spannableString;
    }

}
