// Stand-in for the host IDE's action model (noria.model): performAction called with the context as first argument.
package noria.model

fun performAction(context: ActionContext, trigger: CommonTrigger): Propagate = context.performAction(trigger)

fun performAction(context: ActionContext, id: ActionId): Propagate = context.performAction(id)
