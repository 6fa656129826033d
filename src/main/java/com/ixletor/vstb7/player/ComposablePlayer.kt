package com.ixletor.vstb7.player

/**
 * The ComposablePlayer interface defines the contract for adding steps to the player lifecycle.
 * By adding steps, the player can perform additional actions at different stages of its lifecycle.
 */
interface ComposablePlayer : Player {

    /**
     * Add a step to be performed during the preLoad phase of the player's lifecycle.
     *
     * @param step The step to be performed.
     *
     * @see addHeartBeatStep
     * @see addStateChangeStep
     */
    fun addPreLoadStep(step: suspend Player.() -> Unit)

    /**
     * Add a step to be performed during the heartBeat phase of the player's lifecycle.
     *
     * @param step The step to be performed.
     *
     * @see addPreLoadStep
     * @see addStateChangeStep
     */
    fun addHeartBeatStep(step: suspend Player.() -> Unit)

    /**
     * Add a step to be performed when the state should change in a player.
     *
     * @param step The step to be performed.
     *
     * @see addHeartBeatStep
     * @see addPreLoadStep
     */
    fun addStateChangeStep(step: suspend Player.() -> Unit)

    /**
     * The composed player instance.
     */
    val composedPlayer: Player
}
