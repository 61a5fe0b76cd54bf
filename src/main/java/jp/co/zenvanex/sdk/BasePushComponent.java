/*
 * Empty abstract base type that declares no members or behavior of its own.
 */
package jp.co.zenvanex.sdk;

abstract class BasePushComponent {
}
