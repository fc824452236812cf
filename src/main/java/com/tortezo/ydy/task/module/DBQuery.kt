package com.tortezo.ydy.task.module

/**
 * `SQL` 语句字符串对象
 */
internal data class DBQuery(
    /**
     * `SQL` 语句模板
     */
    val sql: String,
    /**
     * 参数
     */
    val args: List<Any?>
)
