package apiresult

/** Any failed outcome of a backend call. */
interface ErrorResult
