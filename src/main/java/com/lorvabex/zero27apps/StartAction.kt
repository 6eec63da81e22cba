package com.lorvabex.zero27apps

/** Whitelisted start actions accepted from launch intents. */
object StartAction {
    /**
     * MainActivity drops a start extra that is not in this set.
     */
    val accepted = setOf(
        "invite",
        "owe_expense",
        "owe_group",
        "todo_group",
        "todo_new_task",
        "modules",
        "settings"
    )

    /** Maps an action to its start target; other actions map to null. */
    fun targetOf(action: String?): StartTarget? = when (action) {
        "owe_group" -> StartTarget.OWE_GROUP
        "owe_expense" -> StartTarget.OWE_EXPENSE
        "todo_group" -> StartTarget.TODO_GROUP
        "todo_new_task" -> StartTarget.TODO_NEW_TASK
        "invite" -> StartTarget.INVITE
        else -> null
    }
}
