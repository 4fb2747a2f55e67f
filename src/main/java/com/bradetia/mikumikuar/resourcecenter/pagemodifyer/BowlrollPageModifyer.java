/*
 * Rewrites a bowlroll download page so that downloading goes through a page-side window.bowlroll
 * object rather than a form post. modifyPage builds a script that defines download() and
 * tryClear(), disables the download form's submit, and removes every script element. It then swaps
 * in a button and key field that call those functions and appends the new script before the
 * closing html tag. The script is added after the stripping, so it is the only script left on the
 * page.
 */
package com.bradetia.mikumikuar.resourcecenter.pagemodifyer;

import java.util.List;
import java.util.regex.Pattern;

public class BowlrollPageModifyer implements PageModifyer {
    @Override
    public String modifyPage(String originalPage, List<String> params) {
        String functions;
        // A hidden download_key of "none" marks a page without a key field, so no key value is
        // passed; a base href makes the page's relative links resolve against bowlroll.net.
        boolean noPassword = originalPage.contains("<input type=\"hidden\" name=\"download_key\" value=\"none\">");
        if (noPassword) {
            // params are pasted unquoted into JavaScript, so at least three are needed and each
            // must already be a valid expression; for example "1", "2,3", "4" gives download(1,new
            // Array(2,3),4).
            functions = String.format("<base href=\"http://bowlroll.net/\">" +
                            "<script type=\"text/javascript\">" +
                            "function download() {window.bowlroll.download(%s,new Array(%s),%s);return false;}" +
                            "function tryClear(obj,txt) { if (obj.value == txt) {obj.value = '';}}" +
                            "</script>",
                    params.get(0),
                    params.get(1),
                    params.get(2));
        } else {
            functions = String.format("<script type=\"text/javascript\">" +
                            "function download() {window.bowlroll.download(%s,new Array(%s),%s,document.getElementsByName('download_key')[0].value);return false;}" +
                            "function tryClear(obj,txt) { if (obj.value == txt) {obj.value = '';}}" +
                            "</script>",
                    params.get(0),
                    params.get(1),
                    params.get(2));
        }
        String removedScript = Pattern.compile("<script[^>]*>(.*?)</script>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(disableSubmitOnPage(originalPage)).replaceAll("")
                .replace("<button type=\"submit\" class=\"btn_red\">",
                        "<button name=\"upDlDownload\"  class=\"btn_red\" onClick=\"download()\">")
                .replace("<input id=\"form_download_key\" type=\"text\" name=\"download_key\" value=\"\" maxlength=\"32\" placeholder=\"DL鍵を入力して下さい\" required=\"\">",
                        "<input id=\"form_download_key\" type=\"text\" name=\"download_key\" value=\"\" maxlength=\"32\" value=\"DL鍵を入力して下さい\" required=\"\"  onfocus=\"tryClear(this,'DL鍵を入力して下さい')\">");
        String result;
        // With no closing html tag, the page is returned without the injected script.
        int pos = removedScript.lastIndexOf("</html>");
        if (pos >= 0) {
            result = removedScript.substring(0, pos) + functions + "</html>";
        } else {
            result = removedScript;
        }
        return result;
    }

    private static String disableSubmitOnPage(String page) {
        // Inserts onsubmit="return false;" right after the first method/enctype attribute run that
        // follows the download div; if either marker is missing, the page comes back unchanged.
        int pos = page.indexOf("<div class=\"form download\">");
        if (pos >= 0) {
            pos = page.indexOf("\" method=\"POST\" accept-charset=\"UTF-8\" enctype=\"application/x-www-form-urlencoded\"", pos);
            if (pos >= 0) {
                pos += "\" method=\"POST\" accept-charset=\"UTF-8\" enctype=\"application/x-www-form-urlencoded\"".length();
                page = page.substring(0, pos) + " onsubmit=\"return false;\"" + page.substring(pos);
            }
        }
        return page;
    }
}
