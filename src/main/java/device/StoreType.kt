/*
 * Names the stores a build can target; Capabilities.store is GOOGLE.
 */
package device

enum class StoreType {
    GOOGLE, HUAWEI
}
