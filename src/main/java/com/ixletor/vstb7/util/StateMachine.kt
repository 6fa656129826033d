package com.ixletor.vstb7.util

import kotlin.reflect.KClass

/**
 * An immutable snapshot of a state machine. [activeValues] are the active states at this level;
 * [valueMap] holds, per parent state, the snapshot of its sub-machine. Snapshots compare by value.
 */
data class State<T : Any>(
    private val values: List<T>,
    val valueMap: Map<Any, State<*>> = emptyMap()
) {
    fun activeValues(): List<T> = values

    companion object {
        /**
         * The snapshot before the machine starts: any transition from it gives the initial state.
         */
        @JvmField
        val STATE_EMPTY: State<Any> = State(emptyList())
    }
}

/**
 * The result of a transition handler: the [targetState], and an [action] run on the transition.
 */
class TransitionInfo<T>(val targetState: T, val action: (() -> Unit)? = null)

/**
 * A machine whose [allStates] are parallel regions, each run by a sub-machine that handles the
 * events of its own type. An event goes to every region that accepts its type.
 */
class StateMachine<C, S : Any, E : Any> private constructor(
    private val context: C,
    private val eventType: KClass<E>,
    private val allStates: Array<S>,
    private val subMachines: Map<S, SubMachine<C, *, *>>
) {

    /**
     * Returns the snapshot after [event]. From [State.STATE_EMPTY] that is the initial snapshot;
     * an event of another type, or one that no handler takes, leaves [state] as it is.
     */
    fun transition(state: State<*>, event: Any): State<*> {
        if (state == State.STATE_EMPTY) {
            return State(allStates.toList(), subMachines.mapValues { (_, machine) -> machine.initialState() })
        }
        if (!eventType.isInstance(event)) return state
        val valueMap = state.valueMap.toMutableMap()
        subMachines.forEach { (parentState, machine) ->
            valueMap[parentState]?.let { subState -> machine.transition(context, subState, event)?.let { valueMap[parentState] = it } }
        }
        return State(state.activeValues(), valueMap)
    }

    class SubMachine<C, T : Any, EE : Any>(private val stateType: KClass<T>, private val eventType: KClass<EE>) {
        private var initial: T? = null
        private var handler: ((C, T, EE) -> TransitionInfo<T>?)? = null

        fun initial(state: T) {
            initial = state
        }

        fun transitionHandler(handler: (C, T, EE) -> TransitionInfo<T>?) {
            this.handler = handler
        }

        internal fun initialState(): State<T> = State(listOf(requireNotNull(initial) { "No initial state for ${stateType.simpleName}" }))

        internal fun transition(context: C, state: State<*>, event: Any): State<T>? {
            if (!eventType.isInstance(event)) return null
            val current = stateType.javaObjectType.cast(state.activeValues().first())
            @Suppress("UNCHECKED_CAST")
            val info = handler?.invoke(context, current, event as EE) ?: return null
            info.action?.invoke()
            return State(listOf(info.targetState))
        }
    }

    class Builder<C, S : Any> internal constructor() {
        internal val subMachines = linkedMapOf<S, SubMachine<C, *, *>>()

        fun <T : Any, EE : Any> subMachine(
            allStates: Array<T>,
            stateType: KClass<T>,
            eventType: KClass<EE>,
            parentState: S,
            configure: SubMachine<C, T, EE>.() -> Unit
        ) {
            subMachines[parentState] = SubMachine<C, T, EE>(stateType, eventType).apply(configure)
        }
    }

    companion object {
        fun <C, S : Any, E : Any> create(
            context: C,
            stateType: KClass<S>,
            eventType: KClass<E>,
            allStates: Array<S>,
            configure: Builder<C, S>.() -> Unit
        ): StateMachine<C, S, E> =
            StateMachine(context, eventType, allStates, Builder<C, S>().apply(configure).subMachines)
    }
}
