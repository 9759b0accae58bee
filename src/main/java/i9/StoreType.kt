package i9

enum class StoreType {
    GOOGLE, HUAWEI
}
