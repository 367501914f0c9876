package com.brisavo.app.ui.screens.main

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.brisavo.app.data.models.Message
import com.brisavo.app.data.p2p.model.ConnectionState

/**
 * Reading value inside composition or another snapshot-observing scope records the read, so the
 * caller is recomposed when this state changes. Outside such a scope it only returns the current
 * value.
 */
fun conversationScreenLambda10(state: MutableState<String>): String {
    return state.value
}

fun conversationScreenLambda13(state: MutableState<Message?>): Message? {
    return state.value
}

fun conversationScreenLambda16(state: MutableState<Message?>): Message? {
    return state.value
}

private fun conversationScreenLambda19(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun conversationScreenLambda20(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun conversationScreenLambda22(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun conversationScreenLambda23(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun conversationScreenLambda25(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun conversationScreenLambda26(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun conversationScreenLambda28(state: MutableState<Boolean>): Boolean {
    return state.value
}

fun conversationScreenLambda29(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun conversationScreenLambda31(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun conversationScreenLambda32(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun conversationScreenLambda34(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun conversationScreenLambda35(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun conversationScreenLambda37(state: MutableState<Boolean>): Boolean {
    return state.value
}

fun conversationScreenLambda38(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun conversationScreenLambda40(state: MutableState<Boolean>): Boolean {
    return state.value
}

fun conversationScreenLambda41(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun conversationScreenLambda43(state: MutableState<Boolean>): Boolean {
    return state.value
}

fun conversationScreenLambda44(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun conversationScreenLambda46(state: MutableState<Boolean>): Boolean {
    return state.value
}

fun conversationScreenLambda47(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Unlike the Message? holders, this state always holds a Message, so a message must be supplied to
 * clear or replace it.
 */
private fun conversationScreenLambda49(state: MutableState<Message>): Message {
    return state.value
}

fun conversationScreenLambda50(state: MutableState<Message>, value: Message) {
    state.value = value
}

private fun conversationScreenLambda52(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun conversationScreenLambda53(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun conversationScreenLambda55(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun conversationScreenLambda56(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun conversationScreenLambda58(state: MutableState<String>): String {
    return state.value
}

private fun conversationScreenLambda59(state: MutableState<String>, value: String) {
    state.value = value
}

private fun conversationScreenLambda61(state: MutableState<Message>): Message {
    return state.value
}

fun conversationScreenLambda62(state: MutableState<Message>, value: Message) {
    state.value = value
}

private fun conversationScreenLambda65(state: MutableState<Boolean>): Boolean {
    return state.value
}

fun conversationScreenLambda66(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * intValue works on the primitive directly, so the Int is not boxed as it would be through a
 * MutableState<Int>.
 */
private fun conversationScreenLambda68(state: MutableIntState): Int {
    return state.intValue
}

fun conversationScreenLambda69(state: MutableIntState, value: Int) {
    state.intValue = value
}

private fun conversationScreenLambda71(state: MutableState<List<Int>>): List<Int> {
    return state.value
}

/**
 * Only assigning a new List to value is observed. Changes made inside a list instance already held
 * here do not notify readers.
 */
private fun conversationScreenLambda72(state: MutableState<List<Int>>, value: List<Int>) {
    state.value = value
}

private fun conversationScreenLambda79(state: MutableIntState): Int {
    return state.intValue
}

private fun conversationScreenLambda80(state: MutableIntState, value: Int) {
    state.intValue = value
}

/**
 * Read-only State lets the caller observe this flag but gives it no way to change it.
 */
private fun conversationScreenLambda102(state: State<Boolean>): Boolean {
    return state.value
}

fun conversationScreenLambda104(state: MutableIntState): Int {
    return state.intValue
}

fun conversationScreenLambda105(state: MutableIntState, value: Int) {
    state.intValue = value
}

private fun conversationScreenLambda107(state: MutableIntState): Int {
    return state.intValue
}

private fun conversationScreenLambda108(state: MutableIntState, value: Int) {
    state.intValue = value
}

/**
 * The connection status comes in as read-only State, so it can only be read here and is changed by
 * its holder.
 */
private fun conversationScreenLambda6(state: State<ConnectionState>): ConnectionState {
    return state.value
}

private fun conversationScreenLambda8(state: State<List<Message>>): List<Message> {
    return state.value
}

/**
 * Writing value invalidates every scope that read this state, so each call can schedule
 * recomposition of those readers.
 */
fun conversationScreenLambda11(state: MutableState<String>, value: String) {
    state.value = value
}

/**
 * Null is an accepted value and clears the held message, so readers of this state must handle
 * null.
 */
fun conversationScreenLambda14(state: MutableState<Message?>, value: Message?) {
    state.value = value
}

fun conversationScreenLambda17(state: MutableState<Message?>, value: Message?) {
    state.value = value
}
