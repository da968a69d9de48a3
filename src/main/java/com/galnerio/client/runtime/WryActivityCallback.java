/*
 * Routes an activity result to WryActivity. Kind 0 treats it as a permission-grant map and reports
 * whether every grant is true; any other kind forwards the ActivityResult to
 * activityResultCallback.
 */
package com.galnerio.client.runtime;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import kotlin.jvm.functions.Function1;

public final class WryActivityCallback implements ActivityResultCallback {
   public final int kind;
   public final WryActivity activity;

   public WryActivityCallback(WryActivity activity, int kind) {
      this.kind = kind;
      this.activity = activity;
   }

   @Override
   public final void onActivityResult(Object result) {
      int kind = this.kind;
      WryActivity activity = this.activity;
      if(kind != 0) {
         ActivityResult activityResult = (ActivityResult)result;
         Function1 callback = activity.activityResultCallback;
         // With no callback set, the result is dropped.
         if(callback != null) {
            callback.invoke(activityResult);
         }

      } else {
         Map grants = (Map)result;
         Function1 callback = activity.permissionsCallback;
         if(callback != null) {
            Collection values = grants.values();
            boolean allGranted = true;
            // An empty map counts as all granted because the loop never runs. For example,
            // {a=true, b=false} gives false.
            if(!values.isEmpty()) {
               Iterator iterator = values.iterator();

               while(iterator.hasNext()) {
                  if(!((Boolean)iterator.next()).booleanValue()) {
                     allGranted = false;
                     break;
                  }
               }
            }

            callback.invoke(Boolean.valueOf(allGranted));
         }

      }
   }
}
