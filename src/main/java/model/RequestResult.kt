package model

/** Base of the result types a request can end in; LimitExceeded is one. */
abstract class RequestResult
