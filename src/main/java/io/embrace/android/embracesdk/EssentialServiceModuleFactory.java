/*
 * Adapts the EssentialServiceModuleImpl constructor to a seven-argument Kotlin function, so it can
 * be passed wherever a Function7 is expected.
 */
package io.embrace.android.embracesdk;

import io.embrace.android.embracesdk.injection.CoreModule;
import io.embrace.android.embracesdk.injection.EssentialServiceModuleImpl;
import io.embrace.android.embracesdk.injection.SystemServiceModule;
import io.embrace.android.embracesdk.worker.WorkerThreadModule;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function7;

// Builds an EssentialServiceModuleImpl from the seven module arguments.
public final class EssentialServiceModuleFactory implements Function7 {
   /**
    * Single shared instance; the class holds no state, so one object serves every call.
    */
   public static final EssentialServiceModuleFactory INSTANCE = new EssentialServiceModuleFactory();

   /**
    * Private so that INSTANCE stays the only instance.
    */
   private EssentialServiceModuleFactory() {
   }

   @Override
   public final Object invoke(Object coreModule, Object systemServiceModule, Object workerThreadModule, Object buildInfo, Object customAppId, Object enableIntegrationTesting, Object configServiceProvider) {
      // Each argument is cast to its constructor type in this fixed order, so an argument of the
      // wrong type throws ClassCastException.
      return new EssentialServiceModuleImpl((CoreModule)coreModule, (SystemServiceModule)systemServiceModule, (WorkerThreadModule)workerThreadModule, (BuildInfo)buildInfo, (String)customAppId, (Boolean)enableIntegrationTesting, (Function0)configServiceProvider);
   }
}
