package com.velnonex.ibis.configuration.utils.fileviewer;

import com.velnonex.ibis.utils.StringUtil;

public class EDIFileViewerData extends FileViewerData
{
   /**
    * byte[] representation of the segment delimiter
    */
   private byte[] segmentDelimiter;
   /**
    * byte[] representation of the escape character
    */
   private byte[] escapeCharacters;

   /**
    * the length of the segment delimiter byte array
    */
   private int segmentDelimiterLength = 0;

   /**
    * the length of the escape character byte array
    */
   private int escapeCharactersLength = 0;

   /**
    * a flag determining if the segment delimiter is set
    */
   private boolean isSetSegmentDelimiter = false;

   /**
    * a flag determining if the escape character is set
    */
   private boolean isSetEscapeCharacters = false;

   public EDIFileViewerData(String segmentDelimiterString, String escapeCharactersString)
   {
      super();

      if (StringUtil.isSet(segmentDelimiterString))
      {
         segmentDelimiterString = StringUtil.stripSlashes(segmentDelimiterString);
         // getBytes uses the platform default charset, so byte matching only works if the file
         // uses that encoding too.
         segmentDelimiter = segmentDelimiterString.getBytes();
         segmentDelimiterLength = segmentDelimiter.length;
         // The flag stays false when stripSlashes leaves an empty string.
         isSetSegmentDelimiter = segmentDelimiterLength > 0;
      }
      if (StringUtil.isSet(escapeCharactersString))
      {
         escapeCharactersString = StringUtil.stripSlashes(escapeCharactersString);
         escapeCharacters = escapeCharactersString.getBytes();
         escapeCharactersLength = escapeCharacters.length;
         isSetEscapeCharacters = escapeCharactersLength > 0;
      }
   }

   @Override
   protected int getLineLengthGross(int bytesToRead)
   {
      if (!isSetSegmentDelimiter)
      {
         return bytesToRead;
      }

      // examine the buffer content from beginning to the end
      int bytesReadIdx;

      for (bytesReadIdx = 0; bytesReadIdx < bytesToRead; bytesReadIdx++)
      {
         boolean foundSegmentDelimited = true;
         for (int i = 0; i < segmentDelimiterLength; i++)
         {
            // Bytes past the end of buffer are not compared, so a delimiter cut off at the buffer
            // end can still count as found.
            if (buffer.length > bytesReadIdx + i && buffer[bytesReadIdx + i] != segmentDelimiter[i])
            {
               foundSegmentDelimited = false;
               break;
            }
         }

         if (foundSegmentDelimited)
         {
            // once the delimiter is found we have to check if we have an escape character
            // and if we do check if this escape character is escaping the
            // delimiter
            boolean foundEscapeCharacters = false;
            if (isSetEscapeCharacters)
            {
               foundEscapeCharacters = true;
               // The escape bytes must directly precede the delimiter. For example, escape "?"
               // before a delimiter at index 5 must sit at index 4.
               if (bytesReadIdx - escapeCharactersLength >= 0)
               {
                  for (int i = 0; i < escapeCharactersLength; i++)
                  {
                     if (buffer[bytesReadIdx - escapeCharactersLength + i] != escapeCharacters[i])
                     {
                        foundEscapeCharacters = false;
                        break;
                     }
                  }
               }
            }

            if (!foundEscapeCharacters)
            {
               // if we did not find an escape character, the complete segment
               // delimiter is found, so we have reached the end of the line
               bytesReadIdx += segmentDelimiter.length;
               break;
            }

         }
      }

      // If no unescaped delimiter was found, the whole chunk of bytesToRead counts as one line.
      return bytesReadIdx;
   }
}
