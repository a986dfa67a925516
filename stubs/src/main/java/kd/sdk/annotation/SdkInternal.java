// Stand-in for the host platform: marks classes for internal use of the SDK.
package kd.sdk.annotation;

import java.lang.annotation.Documented;

/**
 * SDK 内部使用标记。
 */
@Documented
public @interface SdkInternal {
}
