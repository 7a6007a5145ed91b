package com.velnonex.ibis.server.rest.webapp.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class WebAppViewStandAloneServiceTest {

  @Test
  void theScriptTemplateTakesTheDivAndTheVariablesOfAJsConnector() throws Exception {
    WebAppViewStandAloneService service = new WebAppViewStandAloneService();
    String variables = service.getJsConVars("<JSVariables><variablesMap><entry><key>customer</key><value>Anna</value></entry>"
        + "<entry><key>order</key><value>{\"items\":2}</value></entry></variablesMap></JSVariables>", "app").toString();
    // as getFormattedScriptProperties fills the template for a web app with a JS connector
    String page = service.getHtmlContent().toString().replace("$divID$", "appDiv").replace("$script$", variables);
    assertEquals("<div id=\"appDiv\"></div>\n<script type=\"text/javascript\">\n"
        + "var app = {};\napp.customer=\"Anna\";\napp.order={\"items\":2};\n\n</script>", page);
  }
}
