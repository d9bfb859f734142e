/*
 * Final class that declares no fields, constructors or methods.
 */
package com.mivorio.dev245803.app290823;

public final class AppFeedStub {
}
