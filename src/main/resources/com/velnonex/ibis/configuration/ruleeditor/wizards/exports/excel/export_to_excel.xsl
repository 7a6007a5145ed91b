<?xml version="1.0" encoding="UTF-8"?>
<!-- The rule report as a spreadsheet (ExcelRuleReportStrategy): the XML that the XML-XLS adapter turns into an
     Excel file (Workbook/Worksheet/Table/Row/Cell/Data), with a header row, then one row a segment (group) and one a
     field of an EDI or flat file rule, with the columns that the parameters switch on (as export_to_csv.xsl). -->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="xml" encoding="UTF-8" indent="yes"/>
  <xsl:param name="SHOW_SEG_ID" select="'true'"/>
  <xsl:param name="SHOW_SEG_DESCR" select="'true'"/>
  <xsl:param name="SHOW_SEG_XML_NAME" select="'true'"/>
  <xsl:param name="SHOW_SEG_COND" select="'true'"/>
  <xsl:param name="SHOW_SEG_LOOP" select="'true'"/>
  <xsl:param name="SHOW_ELEM_ID" select="'true'"/>
  <xsl:param name="SHOW_ELEM_DESCR" select="'true'"/>
  <xsl:param name="SHOW_ELEM_XML_NAME" select="'true'"/>
  <xsl:param name="SHOW_ELEM_COND" select="'true'"/>
  <xsl:param name="SHOW_ELEM_TYPE" select="'true'"/>
  <xsl:param name="SHOW_ELEM_START_END" select="'true'"/>
  <xsl:param name="SHOW_ELEM_LENGTH" select="'true'"/>
  <xsl:param name="SHOW_ELEM_ALIGN" select="'true'"/>


  <xsl:template match="/">
    <Workbook>
      <Worksheet Name="Rule">
        <Table>
          <Row>
            <xsl:for-each select="('Kind', 'Level',
      if ($SHOW_SEG_ID = 'true' or $SHOW_ELEM_ID = 'true') then 'ID' else (),
      if ($SHOW_SEG_DESCR = 'true' or $SHOW_ELEM_DESCR = 'true') then 'Description' else (),
      if ($SHOW_SEG_XML_NAME = 'true' or $SHOW_ELEM_XML_NAME = 'true') then 'XML name' else (),
      if ($SHOW_SEG_COND = 'true' or $SHOW_ELEM_COND = 'true') then 'Condition' else (),
      if ($SHOW_SEG_LOOP = 'true') then 'Repetition' else (),
      if ($SHOW_ELEM_TYPE = 'true') then 'Type' else (),
      if ($SHOW_ELEM_START_END = 'true') then 'Start-End' else (),
      if ($SHOW_ELEM_LENGTH = 'true') then 'Length' else (),
      if ($SHOW_ELEM_ALIGN = 'true') then 'Alignment' else ())">
              <Cell><Data Type="String"><xsl:value-of select="."/></Data></Cell>
            </xsl:for-each>
          </Row>
          <xsl:for-each select="//(Segment | SegmentGroup | Element | CompositeElement | SubElement)">
            <xsl:variable name="segment" select="self::Segment or self::SegmentGroup"/>
            <Row>
              <xsl:for-each select="(local-name(), string(count(ancestor::*) - 1),
        if ($SHOW_SEG_ID = 'true' or $SHOW_ELEM_ID = 'true') then (if (($segment and $SHOW_SEG_ID = 'true') or (not($segment) and $SHOW_ELEM_ID = 'true')) then string(@id) else '') else (),
        if ($SHOW_SEG_DESCR = 'true' or $SHOW_ELEM_DESCR = 'true') then (if (($segment and $SHOW_SEG_DESCR = 'true') or (not($segment) and $SHOW_ELEM_DESCR = 'true')) then string(@name) else '') else (),
        if ($SHOW_SEG_XML_NAME = 'true' or $SHOW_ELEM_XML_NAME = 'true') then (if (($segment and $SHOW_SEG_XML_NAME = 'true') or (not($segment) and $SHOW_ELEM_XML_NAME = 'true')) then string(@xmlTag) else '') else (),
        if ($SHOW_SEG_COND = 'true' or $SHOW_ELEM_COND = 'true') then (if (($segment and $SHOW_SEG_COND = 'true') or (not($segment) and $SHOW_ELEM_COND = 'true')) then string(@required) else '') else (),
        if ($SHOW_SEG_LOOP = 'true') then (if ($segment) then string(@loop) else '') else (),
        if ($SHOW_ELEM_TYPE = 'true') then (if ($segment) then '' else string(@type)) else (),
        if ($SHOW_ELEM_START_END = 'true') then (if ($segment or not(@posStart)) then '' else concat(@posStart, '-', @posEnd)) else (),
        if ($SHOW_ELEM_LENGTH = 'true') then (if ($segment or not(@maxLength)) then '' else concat(@minLength, '-', @maxLength)) else (),
        if ($SHOW_ELEM_ALIGN = 'true') then (if ($segment) then '' else string(@align)) else ())">
                <Cell><Data Type="String"><xsl:value-of select="."/></Data></Cell>
              </xsl:for-each>
            </Row>
          </xsl:for-each>
        </Table>
      </Worksheet>
    </Workbook>
  </xsl:template>
</xsl:stylesheet>
