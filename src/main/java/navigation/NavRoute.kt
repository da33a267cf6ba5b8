package navigation

/** Every destination of the app's navigation is a NavRoute. */
interface NavRoute
