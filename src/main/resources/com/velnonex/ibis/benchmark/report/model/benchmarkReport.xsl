<?xml version="1.0" encoding="UTF-8"?>
<!-- HTML report of one benchmark run, from the intermediate XML (TestGroupReport) that ReportHandler writes. -->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html" encoding="UTF-8" indent="yes"/>
  <xsl:template match="/TestGroupReport">
    <html>
      <head><title>Benchmark report <xsl:value-of select="@groupName"/></title></head>
      <body>
        <h1>Benchmark report <xsl:value-of select="@groupName"/></h1>
        <p>Index: <xsl:value-of select="@refIndex"/> (<xsl:value-of select="@refPercent"/>% of the reference)</p>
        <xsl:if test="@comment != ''"><p>Comment: <xsl:value-of select="@comment"/></p></xsl:if>
        <h2>Servers</h2>
        <table border="1">
          <tr><th>Host</th><th>Port</th><th>Tested on</th><th>Version</th><th>Cores</th><th>OS</th><th>JDK</th><th>Max. heap</th><th>Nodes</th></tr>
          <xsl:for-each select="ServerTest">
            <tr>
              <td><xsl:value-of select="@host"/></td>
              <td><xsl:value-of select="@port"/></td>
              <td><xsl:value-of select="@testTimeFormatted"/></td>
              <td><xsl:value-of select="ServerInfo/ISVersion/@version"/></td>
              <td><xsl:value-of select="ServerInfo/ServerCoreCount"/></td>
              <td><xsl:value-of select="ServerInfo/ServerConfigInfo/ServerOSName"/><xsl:text> </xsl:text><xsl:value-of select="ServerInfo/ServerConfigInfo/ServerOSVersion"/></td>
              <td><xsl:value-of select="ServerInfo/ServerConfigInfo/ServerJDKVersion"/></td>
              <td><xsl:value-of select="ServerInfo/ServerConfigInfo/ServerXMX"/></td>
              <td><xsl:value-of select="@clusterNodeCount"/></td>
            </tr>
          </xsl:for-each>
        </table>
        <xsl:for-each select="Scenario">
          <h2>Scenario <xsl:value-of select="@name"/> (<xsl:value-of select="@type"/>)</h2>
          <p><xsl:value-of select="@testStrategy"/>; index <xsl:value-of select="@refIndex"/> (<xsl:value-of select="@refPercent"/>%)</p>
          <table border="1">
            <tr><th>Nodes</th><th>Index</th><th>%</th><th>Run time</th><th>Clients</th><th>WFs/min</th><th>Av. time (ms)</th><th>Ref. WFs/min</th><th>Ref. av. time (ms)</th><th>WFs/min %</th><th>Av. time %</th></tr>
            <xsl:for-each select="Node/Client">
              <tr>
                <td><xsl:value-of select="../@count"/></td>
                <td><xsl:value-of select="../@refIndex"/></td>
                <td><xsl:value-of select="../@refPercent"/></td>
                <td><xsl:value-of select="../@asynchRuntimeFormatted"/></td>
                <td><xsl:value-of select="@count"/></td>
                <td><xsl:value-of select="@wfMin"/></td>
                <td><xsl:value-of select="@avTime"/></td>
                <td><xsl:value-of select="@refWfMin"/></td>
                <td><xsl:value-of select="@refAVTime"/></td>
                <td><xsl:value-of select="@refWfMinPr"/></td>
                <td><xsl:value-of select="@refAVTimePr"/></td>
              </tr>
            </xsl:for-each>
          </table>
        </xsl:for-each>
      </body>
    </html>
  </xsl:template>
</xsl:stylesheet>
