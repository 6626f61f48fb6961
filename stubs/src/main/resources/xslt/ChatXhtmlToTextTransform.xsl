<?xml version="1.0" encoding="UTF-8"?>
<!-- Stands in for the chat client's chat-logging transform of a transcript page to plain text: one line for each
     system message ("text") and each message ("sender: text"), the sender being the name block before it. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="text" encoding="UTF-8"/>
  <xsl:template match="/">
    <xsl:for-each select="//div[div[contains(@class, 'system')] or div[@class = 'message' or @class = 'messageCont']]">
      <xsl:choose>
        <xsl:when test="div[contains(@class, 'system')]">
          <xsl:value-of select="normalize-space(div[contains(@class, 'system')])"/>
        </xsl:when>
        <xsl:otherwise>
          <xsl:value-of select="normalize-space(preceding-sibling::div[@username][1]/div)"/>
          <xsl:text>: </xsl:text>
          <xsl:value-of select="normalize-space(div[@class = 'message' or @class = 'messageCont'])"/>
        </xsl:otherwise>
      </xsl:choose>
      <xsl:text>&#10;</xsl:text>
    </xsl:for-each>
  </xsl:template>
</xsl:stylesheet>
