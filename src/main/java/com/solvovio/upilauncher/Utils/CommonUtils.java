package com.solvovio.upilauncher.Utils;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CommonUtils {

    //A scheme of letters, "://", then everything up to the next whitespace, so a pay link keeps its query
    private static final Pattern LINK = Pattern.compile("[a-zA-Z]+://\\S+");

    /**
     * Finds every link in a text
     * @param text SMS body
     * @return the links in the order they appear, empty if there is none
     */
    public static ArrayList<String> retrieveLinks(String text) {
        ArrayList<String> links = new ArrayList<>();
        Matcher matcher = LINK.matcher(text);
        while (matcher.find()) {
            links.add(matcher.group());
        }
        return links;
    }
}
