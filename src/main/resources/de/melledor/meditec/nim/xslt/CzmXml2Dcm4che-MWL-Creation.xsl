<?xml version="1.0" encoding="UTF-8"?>
<!--
  Creation XSLT for WORKLIST requests (CzmXml2Dcm4cheMWLTransformatorHandlerImpl, id CzmXml2Dcm4CheQueryMwlCreationXslt,
  applied once at init; the result is cached as CzmXml2Dcm4CheQueryMwl).

  Input:  ModalityWorklist_Request-Compiled.xml.
  Output: the XSLT that turns the whole czm-xml request (msg:ModalityWorklist_Request/sio:ModalityWorklist_Request, found
          by local name anywhere) into dcm4che XML holding the matching keys present in the request only:
          <attr tag="GGGGEEEE" vr="XX">value</attr> (plain DICOM values: "OPT", "20240315", "20240301-20240331",
          "Doe*"; an empty element is a universal match / return key).
          * PN: sio:<name>/sio:alphabetic/{family_name, given_name, middle_name, name_prefix, name_suffix} joined with "^",
            trailing empty components dropped; several alphabetic elements are joined with "\".
          * SQ: sio:<name>/sio:<name>_item*; a sequence without items gets one empty <item/>.
          MWLAttributeMergerPlugin then adds every attribute of ModalityWorklist_Response-Compiled.xml as return key.
          No private attributes (NIM_INTERNAL_ tags are only resolved for STORAGE and QUERY).
-->
<xsl:stylesheet version="1.0"
    xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
    xmlns:gen="http://www.meditec.melledor.com/czm-xml/NIM-Internal/GeneratedXslt"
    xmlns:csiod="http://www.meditec.melledor.com/czm-xml/CompiledSIOD"
    exclude-result-prefixes="csiod">

  <xsl:namespace-alias stylesheet-prefix="gen" result-prefix="xsl"/>
  <xsl:output method="xml" encoding="UTF-8" indent="no"/>
  <xsl:strip-space elements="*"/>

  <xsl:template match="/">
    <xsl:apply-templates select="*"/>
  </xsl:template>

  <xsl:template match="/*">
    <gen:stylesheet version="1.0">
      <gen:output method="xml" encoding="UTF-8" indent="no"/>
      <gen:strip-space elements="*"/>
      <gen:template match="/">
        <dicom>
          <!-- the IOD element: the innermost element of that local name (the wrapper may share it, e.g. ModalityWorklist_Request) -->
          <gen:for-each select="(//*[local-name()='{@name}'][not(*[local-name()='{@name}'])])[last()]">
            <xsl:apply-templates select="csiod:StandardInformationEntity/csiod:StandardModule/*" mode="attr"/>
          </gen:for-each>
        </dicom>
      </gen:template>
      <!-- PN: structured czm-xml person name (context) to a DICOM PN value -->
      <gen:template name="pn">
        <gen:choose>
          <gen:when test="*[local-name()='alphabetic']">
            <gen:for-each select="*[local-name()='alphabetic']">
              <gen:if test="position() &gt; 1">
                <gen:text>\</gen:text>
              </gen:if>
              <gen:call-template name="strip-trailing-carets">
                <gen:with-param name="s" select="concat(normalize-space(*[local-name()='family_name']), '^', normalize-space(*[local-name()='given_name']), '^', normalize-space(*[local-name()='middle_name']), '^', normalize-space(*[local-name()='name_prefix']), '^', normalize-space(*[local-name()='name_suffix']))"/>
              </gen:call-template>
            </gen:for-each>
          </gen:when>
          <gen:otherwise>
            <gen:value-of select="normalize-space(.)"/>
          </gen:otherwise>
        </gen:choose>
      </gen:template>
      <gen:template name="strip-trailing-carets">
        <gen:param name="s"/>
        <gen:choose>
          <gen:when test="substring($s, string-length($s)) = '^'">
            <gen:call-template name="strip-trailing-carets">
              <gen:with-param name="s" select="substring($s, 1, string-length($s) - 1)"/>
            </gen:call-template>
          </gen:when>
          <gen:otherwise>
            <gen:value-of select="$s"/>
          </gen:otherwise>
        </gen:choose>
      </gen:template>
    </gen:stylesheet>
  </xsl:template>

  <!-- one SIOD attribute element (context) -> code that maps the request element of the same local name -->
  <xsl:template match="*" mode="attr">
    <xsl:variable name="tag" select="translate(normalize-space(@codeId), 'abcdef,', 'ABCDEF')"/>
    <gen:for-each select="*[local-name()='{local-name()}'][1]">
      <attr tag="{$tag}" vr="{@vr}">
        <xsl:choose>
          <xsl:when test="@vr = 'SQ'">
            <gen:for-each select="*[local-name()='{local-name()}_item']">
              <item>
                <xsl:apply-templates select="*[1]/*" mode="attr"/>
              </item>
            </gen:for-each>
            <gen:if test="not(*[local-name()='{local-name()}_item'])">
              <item/>
            </gen:if>
          </xsl:when>
          <xsl:when test="@vr = 'PN'">
            <gen:call-template name="pn"/>
          </xsl:when>
          <xsl:otherwise>
            <gen:value-of select="normalize-space(.)"/>
          </xsl:otherwise>
        </xsl:choose>
      </attr>
    </gen:for-each>
  </xsl:template>

</xsl:stylesheet>
