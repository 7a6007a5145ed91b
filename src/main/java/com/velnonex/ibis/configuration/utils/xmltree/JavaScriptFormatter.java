package com.velnonex.ibis.configuration.utils.xmltree;

import com.google.re2j.Pattern;

public class JavaScriptFormatter {
    
    /**
     * JavaScript formatting method. Line breaks are added around brackets, semicolons and commas, and lines are indented by bracket depth.
     * @param javaScript the script to format
     * @return formatted java script
     */
    public String formatJavaScript(String javaScript){
        // Only each pattern's source text is used below, passed on to String.replaceAll.
        Pattern leftBracket = Pattern.compile("\\s*\\{\\s*", Pattern.MULTILINE);
        Pattern rightBracket = Pattern.compile("\\s*}\\s*", Pattern.MULTILINE);
        Pattern semiColon = Pattern.compile("\\s*;\\s*", Pattern.MULTILINE);
        Pattern comma = Pattern.compile("\\s*,\\s*", Pattern.MULTILINE);
        //normalize spaces next to brackets which helps to better add line breaks
        javaScript=javaScript.replaceAll(leftBracket.toString(), " { ");
        javaScript=javaScript.replaceAll(rightBracket.toString(), " } ");
        //normalize spaces next to semicolons which helps to better add line breaks
        javaScript=javaScript.replaceAll(semiColon.toString(), "; ");
        //normalize spaces next to commas which helps to better align comma separated java script terms (e.g. in case a large number of parameters is used)
        javaScript=javaScript.replaceAll(comma.toString(), ", ");
        //add line breaks after and before brackets and semicolons to force a multi line javascript
        javaScript=javaScript.replace("{", "{\n");
        // Example: "if(a){b;}" comes out as "if(a) {", a tab-indented "b;" and "}" on three lines.
        javaScript=javaScript.replace("}", "\n}");
        javaScript=javaScript.replace(";", ";\n");
        javaScript=javaScript.replace(",", ",\n");
        //auto formatting
        String[] lines = javaScript.split("\n");
        int tabs = 0;
        StringBuilder formattedScript = new StringBuilder();
        for(String line : lines){
            line = line.trim();
            if(!line.isEmpty()){
                if (line.startsWith("}")){
                    // Surplus closing braces drive tabs below zero. No indentation is then written
                    // until enough opening braces bring it back above zero.
                    tabs--;
                }
                for(int i = 0; i<tabs; i++){
                    formattedScript.append("\t");
                }
                formattedScript.append(line).append("\n");
                // After the splits above, every '{' ends its line, so each one indents the lines
                // that follow.
                if(line.endsWith("{")){
                    tabs++;
                }
            }
        }
        // Drops the trailing newline of the last line.
        return formattedScript.toString().trim();
    }
}
