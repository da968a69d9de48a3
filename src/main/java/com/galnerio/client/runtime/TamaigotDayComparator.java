/*
 * Orders files by name, so the yyyy-MM-dd day files sort oldest first.
 */
package com.galnerio.client.runtime;

import java.io.File;
import java.util.Comparator;

public final class TamaigotDayComparator<T> implements Comparator<T> {
   @Override
   public final int compare(T first, T second) {
      return ((File) first).getName().compareTo(((File) second).getName());
   }
}
