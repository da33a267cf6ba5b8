package transformation

/** Handed to the order screen, which checks and shows amounts itself. */
class OrderVisualTransformation
