/*
 * Empty final class with no fields or methods; it holds no state.
 */
package com.peldatec.app;

public final class TideApplication_ComponentTreeDeps {
}
