<?xml version="1.0" encoding="UTF-8"?>
<!-- Converts one organigram of the server's workflow XML (IBISWorkflow/Workflows/WorkflowGroup/Workflow)
     into the simple hierarchical model: Model/@name holds the organigram's name; each unit, role, chief
     role, person and substitute person is an element named by its module type (orgUnit, orgRole,
     orgChiefRole, orgPerson, orgSubstitutePerson) with its name (the user or role it is assigned to, else
     the module's name) in @name, nested below the module whose connection leads to it. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="xml" encoding="UTF-8" indent="yes"/>

  <!-- the name of the organigram to convert -->
  <xsl:param name="workflowName"/>

  <xsl:variable name="orgTypes" select="'|orgUnit|orgRole|orgChiefRole|orgPerson|orgSubstitutePerson|'"/>

  <xsl:template match="/">
    <xsl:variable name="workflow" select="(//Workflow[WorkflowName = $workflowName])[1]"/>
    <Model name="{$workflowName}">
      <!-- the top: modules that no connection leads to -->
      <xsl:apply-templates mode="org"
          select="$workflow/WorkflowModule[contains($orgTypes, concat('|', @moduleType, '|'))]
                  [not(ModuleId = $workflow/WorkflowModule/Connection/@moduleOutId)]">
        <xsl:with-param name="workflow" select="$workflow"/>
        <xsl:with-param name="above" select="'|'"/>
      </xsl:apply-templates>
    </Model>
  </xsl:template>

  <xsl:template match="WorkflowModule" mode="org">
    <xsl:param name="workflow"/>
    <!-- the ids of the modules above, so that a circle of connections ends -->
    <xsl:param name="above"/>
    <xsl:variable name="here" select="concat($above, ModuleId, '|')"/>
    <xsl:element name="{@moduleType}">
      <xsl:attribute name="name">
        <xsl:choose>
          <xsl:when test="string(Properties/Property[@name = 'assignment'])">
            <xsl:value-of select="Properties/Property[@name = 'assignment']"/>
          </xsl:when>
          <xsl:otherwise>
            <xsl:value-of select="ModuleName"/>
          </xsl:otherwise>
        </xsl:choose>
      </xsl:attribute>
      <xsl:apply-templates mode="org"
          select="$workflow/WorkflowModule[ModuleId = current()/Connection/@moduleOutId]
                  [contains($orgTypes, concat('|', @moduleType, '|'))]
                  [not(contains($here, concat('|', ModuleId, '|')))]">
        <xsl:with-param name="workflow" select="$workflow"/>
        <xsl:with-param name="above" select="$here"/>
      </xsl:apply-templates>
    </xsl:element>
  </xsl:template>
</xsl:stylesheet>
