package Dc

enum class FeatureCategory { LEARN, SIMULATOR, LEADERBOARD }
