package com.garrafen.poiloaderpro.helpers;

/* One piece of a SpannableText: its text and, for a link, the url and where the link sits. */

public class SpanText {
    private String text;
    private String url;
    private int start;
    private int end;

    public SpanText(String text, String url, int start, int end) {
        this.text = text;
        this.url = url;
        this.start = start;
        this.end = end;
    }

    public String getString() {
        return this.text;
    }

    public String getUrl() {
        return this.url;
    }

    public int getStart() {
        return this.start;
    }

    public void setStart(int start) {
        this.start = start;
    }

    public int getEnd() {
        return this.end;
    }

    public void setEnd(int end) {
        this.end = end;
    }
}
