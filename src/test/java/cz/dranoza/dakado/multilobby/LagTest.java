/*
 * Checks which load band Lag.getUsageString reports by setting Lag.system to a dynamic proxy of
 * OperatingSystemMXBean that gives a chosen load average and CPU count.
 */
package cz.dranoza.dakado.multilobby;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.management.OperatingSystemMXBean;
import java.lang.reflect.Proxy;

import org.junit.jupiter.api.Test;

class LagTest {

	static String usage(double load, int cpus) {
		Lag.system = (OperatingSystemMXBean) Proxy.newProxyInstance(LagTest.class.getClassLoader(), new Class<?>[] { OperatingSystemMXBean.class },
				(proxy, method, args) -> method.getName().equals("getSystemLoadAverage") ? (Object) load : (Object) cpus);
		return Lag.getUsageString();
	}

	@Test
	void everyLoadFallsInOneBand() {
		// With 2 CPUs, a load of 0.5 is smooth, 1 to 2 inclusive is pressure and 2.5 is critical.
		// A negative average, which the JMX bean returns when the value is unavailable, is
		// reported as unsupported.
		assertTrue(usage(0.5, 2).contains("System runs smoothly and clearly!"));
		assertTrue(usage(1, 2).contains("System works under pressure!"));
		assertTrue(usage(1.5, 2).contains("System works under pressure!"));
		assertTrue(usage(2, 2).contains("System works under pressure!"));
		assertTrue(usage(2.5, 2).contains("Critical system overload!"));
		assertTrue(usage(-1, 2).contains("Supported only in Unix systems!"));
	}
}
