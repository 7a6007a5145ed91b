<?xml version="1.0" encoding="UTF-8"?>
<!-- Change of the last run's index (percent of the reference): against the baseline (100) and against the run before it. -->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="xml" encoding="UTF-8" indent="yes"/>
  <xsl:template match="/xmlresults">
    <xsl:variable name="runs" select="TestGroupReport[@refPercent castable as xs:integer]" xmlns:xs="http://www.w3.org/2001/XMLSchema"/>
    <xsl:variable name="last" select="if (exists($runs)) then xs:integer($runs[last()]/@refPercent) else 100" xmlns:xs="http://www.w3.org/2001/XMLSchema"/>
    <xsl:variable name="past" select="if (count($runs) gt 1) then xs:integer($runs[last() - 1]/@refPercent) else $last" xmlns:xs="http://www.w3.org/2001/XMLSchema"/>
    <LastIndex>
      <BaselineDip><xsl:value-of select="$last - 100"/></BaselineDip>
      <PastbuildDip><xsl:value-of select="$last - $past"/></PastbuildDip>
    </LastIndex>
  </xsl:template>
</xsl:stylesheet>
