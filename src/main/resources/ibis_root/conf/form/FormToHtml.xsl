<?xml version="1.0" encoding="UTF-8"?>
<!-- Renders a form as the form designer writes it (/Form/Request/Panel) as an HTML form that posts to
     $actionURL (XmlFormToHtmlTranformUtil): the start panel, else the first; a label as text, a field
     as an input named as the field and holding its value, a button as a submit button. -->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html" encoding="UTF-8"/>
  <xsl:param name="actionURL" select="''"/>
  <xsl:param name="ns" select="''"/>

  <xsl:template match="/">
    <form id="{$ns}form" method="post" action="{$actionURL}">
      <xsl:apply-templates select="(//Panel[@start = 'true'], //Panel)[1]//*"/>
    </form>
  </xsl:template>

  <xsl:template match="Label">
    <label><xsl:value-of select="(@label, .)[1]"/></label><br/>
  </xsl:template>

  <xsl:template match="TextField | TranslatableTextField">
    <input type="text" name="{@name}" value="{(@value, .)[1]}"/><br/>
  </xsl:template>

  <xsl:template match="PasswordField">
    <input type="password" name="{@name}"/><br/>
  </xsl:template>

  <xsl:template match="TextArea | TranslatableTextArea">
    <textarea name="{@name}"><xsl:value-of select="(@value, .)[1]"/></textarea><br/>
  </xsl:template>

  <xsl:template match="CheckBox | Checkbox">
    <input type="checkbox" name="{@name}" value="true">
      <xsl:if test="@selected = 'true'"><xsl:attribute name="checked">checked</xsl:attribute></xsl:if>
    </input><br/>
  </xsl:template>

  <xsl:template match="Button">
    <button type="submit" name="submitId" value="{@name}"><xsl:value-of select="(@label, .)[1]"/></button>
  </xsl:template>

  <xsl:template match="*"/>
</xsl:stylesheet>
