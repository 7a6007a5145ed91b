<?xml version="1.0" encoding="UTF-8"?>
<!-- Trend page of past benchmark runs: the intermediate XMLs (TestGroupReport) merged under xmlresults, oldest first. -->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html" encoding="UTF-8" indent="yes"/>
  <xsl:template match="/xmlresults">
    <html>
      <head><title>Benchmark trends</title></head>
      <body>
        <h1>Benchmark trends</h1>
        <table border="1">
          <tr><th>Tested on</th><th>Host</th><th>Test group</th><th>Index</th><th>%</th><th>Comment</th></tr>
          <xsl:for-each select="TestGroupReport">
            <tr>
              <td><xsl:value-of select="ServerTest[1]/@testTimeFormatted"/></td>
              <td><xsl:value-of select="ServerTest[1]/@host"/></td>
              <td><xsl:value-of select="@groupName"/></td>
              <td><xsl:value-of select="@refIndex"/></td>
              <td><xsl:value-of select="@refPercent"/></td>
              <td><xsl:value-of select="@comment"/></td>
            </tr>
          </xsl:for-each>
        </table>
        <xsl:for-each-group select="TestGroupReport/Scenario" group-by="@name">
          <h2>Scenario <xsl:value-of select="current-grouping-key()"/></h2>
          <table border="1">
            <tr><th>Tested on</th><th>Index</th><th>%</th></tr>
            <xsl:for-each select="current-group()">
              <tr>
                <td><xsl:value-of select="../ServerTest[1]/@testTimeFormatted"/></td>
                <td><xsl:value-of select="@refIndex"/></td>
                <td><xsl:value-of select="@refPercent"/></td>
              </tr>
            </xsl:for-each>
          </table>
        </xsl:for-each-group>
      </body>
    </html>
  </xsl:template>
</xsl:stylesheet>
