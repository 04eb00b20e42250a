/*
 * Two movement states that MoveUtil.checkMode switches between.
 */
package com.example.live_step.utils

// 定义模式
enum class MoveMode{
    Move,
    Still
}
