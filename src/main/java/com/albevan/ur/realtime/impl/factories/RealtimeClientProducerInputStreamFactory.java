/*
 * Wraps the given stream in a BufferedInputStream of default size, a new wrapper per call.
 */
package com.albevan.ur.realtime.impl.factories;

import java.io.BufferedInputStream;
import java.io.InputStream;

public class RealtimeClientProducerInputStreamFactory
{
   public BufferedInputStream getBufferedInputStream(InputStream inputStream)
   {
      return new BufferedInputStream(inputStream);
   }
}
