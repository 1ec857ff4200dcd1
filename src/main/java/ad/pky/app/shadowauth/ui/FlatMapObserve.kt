package ad.pky.app.shadowauth.ui

import ad.pky.app.shadowauth.data.SecretsRepository
import ad.pky.app.shadowauth.data.SecretSummary
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

/** Emits everything the repository observes for the given query. */
internal suspend fun FlowCollector<List<SecretSummary>>
    .emitObserved(repo: SecretsRepository, query: String) = emitAll(repo.observe(query))
