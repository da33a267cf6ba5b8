package io.telvador.finelo.books.presentation.screen.home

/** What the books home can be asked to do; it only lists the books. */
sealed interface BooksAction
