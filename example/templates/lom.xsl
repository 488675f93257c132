<?xml version="1.0" encoding="UTF-8"?>
<!-- Renders the general part of an IMS MD 1.2 record: title, description and keywords, each in
     the language of the parameter langToRender where there is one, else in its first language. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
    xmlns:imsmd="http://www.imsglobal.org/xsd/imsmd_v1p2">
  <xsl:output method="html" omit-xml-declaration="yes"/>
  <xsl:param name="langToRender" select="''"/>

  <xsl:template match="/ | *">
    <xsl:for-each select="descendant-or-self::imsmd:general[1]">
      <dl class="metadata">
        <xsl:for-each select="imsmd:title|imsmd:description">
          <dt><xsl:value-of select="local-name()"/></dt>
          <dd><xsl:call-template name="text"/></dd>
        </xsl:for-each>
        <xsl:if test="imsmd:keyword">
          <dt>keywords</dt>
          <dd>
            <xsl:for-each select="imsmd:keyword">
              <xsl:if test="position() &gt; 1">, </xsl:if>
              <xsl:call-template name="text"/>
            </xsl:for-each>
          </dd>
        </xsl:if>
      </dl>
    </xsl:for-each>
  </xsl:template>

  <xsl:template name="text">
    <xsl:choose>
      <xsl:when test="imsmd:langstring[@xml:lang = string($langToRender)]">
        <xsl:value-of select="imsmd:langstring[@xml:lang = string($langToRender)][1]"/>
      </xsl:when>
      <xsl:otherwise>
        <xsl:value-of select="imsmd:langstring[1]"/>
      </xsl:otherwise>
    </xsl:choose>
  </xsl:template>
</xsl:stylesheet>
