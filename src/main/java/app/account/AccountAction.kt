/*
 * Lists the account-related actions, from WeChat or phone login and binding to membership,
 * inviter, profile and migration steps, with NONE meaning no action.
 */
package app.account

enum class AccountAction {
    NONE,
    LOGIN_WECHAT,
    LOGIN_PHONE,
    BIND_WECHAT,
    UNLOCK,
    MEMBERSHIP,
    UPGRADE_MEMBERSHIP,
    ADD_INVITER,
    PREVIEW_INVITER,
    OPEN_PROFILE,
    MIGRATED,
    MIGRATED_WANDOUJIA,
    MIGRATE_WANDOUJIA,
    PROMOTE_WANDOUJIA,
    SET_INVITATION,
    INVITATION,
    FILL_PROFILE,
    MIGRATE_ASK,
    MIGRATE_INFO,
    MIGRATE_CONFIRM,
    SIGNIN_WANDOUJIA,
}
