/*
 * Invokes EssentialServiceModuleFactory.INSTANCE with seven arguments and checks that the
 * resulting EssentialServiceModuleImpl keeps the core module, the app id and the config provider
 * it was given. The arguments are typed by position, so swapping the first two module arguments is
 * expected to fail with a ClassCastException.
 */
package io.embrace.android.embracesdk

import io.embrace.android.embracesdk.injection.CoreModule
import io.embrace.android.embracesdk.injection.EssentialServiceModuleImpl
import io.embrace.android.embracesdk.injection.SystemServiceModule
import io.embrace.android.embracesdk.worker.WorkerThreadModule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Test

class EssentialServiceModuleFactoryTest {

    @Test
    fun theSevenModulesAreHeldInOrderAndAWrongOrderFails() {
        val core = CoreModule()
        val provider = { "config" }
        // The result is cast to the implementation class so that its stored arguments can be read
        // back.
        val module = EssentialServiceModuleFactory.INSTANCE.invoke(core, SystemServiceModule(), WorkerThreadModule(), BuildInfo(), "app", true, provider) as EssentialServiceModuleImpl
        assertSame(core, module.coreModule)
        assertEquals("app", module.customAppId)
        // The provider is kept as a function rather than its result, so calling it returns
        // "config".
        assertEquals("config", module.configServiceProvider())
        assertThrows(ClassCastException::class.java) {
            EssentialServiceModuleFactory.INSTANCE.invoke(SystemServiceModule(), core, WorkerThreadModule(), BuildInfo(), "app", true, provider)
        }
    }
}
