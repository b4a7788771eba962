package com.ixvavo.orchestratus.ui

import com.ixvavo.orchestratus.data.BridgeEvent
import com.ixvavo.orchestratus.data.EraseRef
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * Превращает сырую ленту событий моста в позиции для экрана чата — в одном
 * месте, чтобы экран оставался про вёрстку, а не про данные.
 */

/** Префикс ключа очереди стопки для вызовов — не пересекается с [THINKING_KEY]. */
private const val CALL_PREFIX = "call|"

/** Ключ очереди «все мысли» в стопке хода. */
private const val THINKING_KEY = "thinking"

/** Инструменты правки: в стопке их вызовы различаются по пути. */
val editTools = setOf("editor", "apply_patch", "write_file")

/** Инструменты чтения. */
val readTools = setOf("read_files", "read_file", "read")

/**
 * Строит позиции ленты.
 *
 * [detail]: 2 — ход сворачивается в сводку, 3 — плашки хода в стопку и ответы
 * в один пузырь, 4 — только стопка, иначе — как есть. [running] — ход ещё идёт:
 * при свёртке последний ответ стоит над сводкой, а не под ней.
 */
fun buildStreamItems(
    events: List<BridgeEvent>,
    grown: Map<String, String>,
    detail: Int = 5,
    running: Boolean = false,
): List<StreamItem> {
    val raw = ArrayList<StreamItem>(events.size)
    events.forEachIndexed { index, ev ->
        val key = ev.id.ifEmpty { "i$index" }
        val refs = listOfNotNull(eventRef(ev))
        when (ev.kind) {
            "tool" -> {
                val tool = ev.tool.ifEmpty { "инструмент" }
                raw += StreamItem.Row(
                    key,
                    listOf(
                        Plate.Call(
                            key,
                            tool,
                            ev.detail,
                            ev.path,
                            ev.status,
                            ev.durationMs,
                            files = readFiles(ev.input),
                            diff = editDiff(ev.input),
                            refs = refs,
                        )
                    ), refs,
                )
            }
            "user" -> if (ev.text.isNotEmpty()) {
                raw += StreamItem.User(key, ev.text, ev.ts, ev.queued, refs)
            }
            "thinking" -> {
                // While text is still streaming, the event's own text is empty, so the grown text
                // is looked up by event id.
                val text = ev.text.ifEmpty { grown[ev.id].orEmpty() }
                // A thought with no text is still shown if it has a duration.
                if (text.isNotEmpty() || ev.durationMs != null) {
                    raw += StreamItem.Row(key, listOf(Plate.Thinking(key, text, ev.durationMs, refs = refs)), refs)
                }
            }
            "assistant" -> {
                val text = ev.text.ifEmpty { grown[ev.id].orEmpty() }
                if (text.isNotEmpty()) {
                    raw += StreamItem.Answer(key, text, ev.ts, refs = refs)
                }
            }
        }
    }
    val stacked = when (detail) {
        2 -> collapseTurn(raw, running)
        3 -> stackByKind(raw, mergeReplies = true)
        4 -> stackByKind(raw, mergeReplies = false)
        else -> raw
    }
    return packRows(stacked)
}

/** Рабочие тики позиции — то, что ушло бы с нею на стирание. */
fun StreamItem.eraseRefs(): List<EraseRef> = when (this) {
    is StreamItem.User -> refs
    is StreamItem.Answer -> refs
    is StreamItem.Row -> refs
}

/** Рабочие тики плашки. */
private fun Plate.refsOf(): List<EraseRef> = when (this) {
    is Plate.Thinking -> refs
    is Plate.Call -> refs
    is Plate.Summary -> refs
}

/**
 * Тик события, если оно рабочее — иначе null. Тулы адресуются по `callId`
 * (или по id события, если его нет).
 */
fun eventRef(event: BridgeEvent): EraseRef? {
    if (event.kind == "tool") {
        // A tool is addressed by its call id, then by its event id. If both are empty, it has no
        // ref.
        val id = event.callId.ifEmpty { event.id }
        return if (id.isEmpty()) null else EraseRef(kind = "tool", callId = id)
    }
    // Остальные рабочие id — `<id>#<индекс>`.
    val hash = event.id.lastIndexOf('#')
    // A '#' that is missing (-1) or first (0) leaves no id before it, so no ref. For example,
    // "abc#2" from an assistant gives EraseRef("abc", 2, "text"), while "#2" gives null.
    if (hash <= 0) return null
    // A suffix that is not an integer, such as "abc#x", also means the event has no ref.
    val index = event.id.substring(hash + 1).toIntOrNull() ?: return null
    val kind = when (event.kind) {
        "user", "assistant" -> "text"
        "thinking" -> "thinking"
        else -> return null
    }
    return EraseRef(event.id.substring(0, hash), index, kind)
}

/** Пути файлов чтения из `input`: `{"files":[…]}` (строки или `{"path"}`), с откатом на `{"path"}`. */
private fun readFiles(input: JsonElement?): List<String> {
    val obj = input as? JsonObject ?: return emptyList()
    val out = mutableListOf<String>()
    (obj["files"] as? JsonArray)?.forEach { el ->
        when (el) {
            is JsonPrimitive -> el.contentOrNull?.let(out::add)
            is JsonObject -> (el["path"] as? JsonPrimitive)?.contentOrNull?.let(out::add)
            else -> {}
        }
    }
    // path is used only if files yielded nothing. A blank path is ignored.
    if (out.isEmpty()) {
        (obj["path"] as? JsonPrimitive)?.contentOrNull?.takeIf { it.isNotBlank() }?.let(out::add)
    }
    return out
}

/**
 * Собирает тело правки из `input`: готовый diff в поле `input` берётся как есть,
 * иначе `old_text`/`new_text` превращаются в строки `-`/`+`. Пусто — тело неизвестно.
 */
private fun editDiff(input: JsonElement?): String {
    val obj = input as? JsonObject ?: return ""
    val native = (obj["input"] as? JsonPrimitive)?.contentOrNull.orEmpty()
    // A ready diff takes priority over old_text/new_text.
    if (native.isNotBlank()) return native
    val old = (obj["old_text"] as? JsonPrimitive)?.contentOrNull.orEmpty()
    val new = (obj["new_text"] as? JsonPrimitive)?.contentOrNull.orEmpty()
    if (old.isEmpty() && new.isEmpty()) return ""
    return buildString {
        // Empty lines are dropped. For example, old "a\n\nb" with new "c" gives "- a\n- b\n+ c\n".
        old.lineSequence().filter { it.isNotEmpty() }.forEach { appendLine("- $it") }
        new.lineSequence().filter { it.isNotEmpty() }.forEach { appendLine("+ $it") }
    }
}

/** Сумма длительностей; ноль — null. */
private fun sumDuration(a: Long?, b: Long?): Long? = ((a ?: 0L) + (b ?: 0L)).takeIf { it > 0L }

/**
 * Склейка на выводе: непустая строка плашек дописывается к предыдущей строке,
 * если та тоже строка плашек.
 */
private fun packRows(parts: List<StreamItem>): List<StreamItem> = buildList(parts.size) {
    for (part in parts) {
        val row = part as? StreamItem.Row
        val last = lastOrNull() as? StreamItem.Row
        // A row is appended to the previous row only if it is non-empty. The merged row keeps the
        // earlier key. With detail 5, consecutive tool events end up in one row.
        if (row != null && row.plates.isNotEmpty() && last != null) {
            set(lastIndex, StreamItem.Row(last.key, last.plates + row.plates, last.refs + row.refs))
        } else {
            add(part)
        }
    }
}

/** Позиции между репликами пользователя, без самих реплик. */
private fun turns(parts: List<StreamItem>): List<List<StreamItem>> {
    val turns = mutableListOf<List<StreamItem>>()
    var start = 0
    while (start < parts.size) {
        // Only one user item is skipped per pass. A second user right after it gives an empty
        // span, which is not added, and is then skipped on the next pass.
        if (parts[start] is StreamItem.User) start++
        var end = start
        while (end < parts.size && parts[end] !is StreamItem.User) end++
        if (end > start) turns += parts.subList(start, end)
        start = end
    }
    return turns
}

/**
 * Все ответы хода собираются в один пузырь на месте первого: текст — через
 * `\n\n`, части и тики — всех ответов.
 */
private fun mergeTurnReplies(items: List<StreamItem>): List<StreamItem> {
    val replies = items.filterIsInstance<StreamItem.Answer>()
    // With fewer than two answers there is nothing to merge, and the list is returned unchanged.
    if (replies.size < 2) return items
    val first = replies.first()
    val merged = replies.joinToString("\n\n") { it.text }
    val parts = replies.map { ReplyPart(it.text, it.ts) }
    val refs = replies.flatMap { it.refs }
    var emitted = false
    return items.mapNotNull { item ->
        if (item is StreamItem.Answer) {
            // Only the first answer's slot survives. It keeps that answer's key and ts, and later
            // answers are removed.
            if (emitted) null else StreamItem.Answer(first.key, merged, first.ts, parts, refs).also { emitted = true }
        } else {
            item
        }
    }
}

/** Складывает плашки каждого хода в одну стопку; при [mergeReplies] ещё и ответы хода в один. */
private fun stackByKind(parts: List<StreamItem>, mergeReplies: Boolean): List<StreamItem> {
    val out = ArrayList<StreamItem>(parts.size)
    var i = 0
    while (i < parts.size) {
        if (parts[i] is StreamItem.User) {
            out.add(parts[i])
            i++
            continue
        }
        var end = i
        while (end < parts.size && parts[end] !is StreamItem.User) end++
        var stacked = stackOneTurn(parts.subList(i, end), i)
        if (mergeReplies) stacked = mergeTurnReplies(stacked)
        out.addAll(stacked)
        i = end
    }
    return out
}

private fun stackOneTurn(turn: List<StreamItem>, start: Int): List<StreamItem> {
    val calls = linkedMapOf<String, Plate.Call>()
    val order = mutableListOf<String>()
    val kept = mutableListOf<StreamItem>()
    // Все мысли хода — одна плашка.
    var thinking: Plate.Thinking? = null
    // Куда ложится стопка — на место первой строки плашек.
    var pos = -1
    for (part in turn) {
        val row = part as? StreamItem.Row
        if (row == null) {
            kept += part
            continue
        }
        if (pos < 0) pos = kept.size
        for (plate in row.plates) {
            when (plate) {
                is Plate.Thinking -> thinking = if (thinking == null) {
                    order += THINKING_KEY
                    plate
                } else {
                    thinking.copy(
                        durationMs = sumDuration(thinking.durationMs, plate.durationMs),
                        count = thinking.count + plate.count,
                        refs = thinking.refs + plate.refs,
                    )
                }
                is Plate.Call -> {
                    // Правка — отдельная плашка на каждый файл (путь — в ключе),
                    // остальные инструменты — одна плашка на имя.
                    val key = if (plate.tool in editTools) "${plate.tool}|${plate.path}" else plate.tool
                    // Edits to one file merge, edits to different files stay apart, and any other
                    // tool merges by name alone.
                    val prev = calls[key]
                    if (prev == null) {
                        calls[key] = plate
                        order += CALL_PREFIX + key
                    } else {
                        calls[key] = prev.copy(
                            status = plate.status,
                            durationMs = sumDuration(prev.durationMs, plate.durationMs),
                            count = prev.count + plate.count,
                            files = (prev.files + plate.files).distinct(),
                            // Тело правки — последнее непустое.
                            diff = plate.diff.ifEmpty { prev.diff },
                            refs = prev.refs + plate.refs,
                        )
                    }
                }
                is Plate.Summary -> {}
            }
        }
    }
    // Each key appears once in order, at its first sighting, so a merged plate keeps its first
    // position. For example, read, think, read gives [read (count 2), thinking].
    val packed = order.mapNotNull { if (it == THINKING_KEY) thinking else calls[it.removePrefix(CALL_PREFIX)] }
    if (packed.isNotEmpty()) {
        // The turn's start index in the list makes stack keys distinct between turns.
        val row = StreamItem.Row("stack|$start", packed, packed.flatMap { it.refsOf() })
        // pos is set at the first row, so the stack replaces the first row and later rows drop
        // out. For example, [row, answer, row] becomes [stack, answer].
        kept.add(pos.coerceIn(0, kept.size), row)
    }
    return kept
}

/**
 * Сворачивает плашки каждого хода в одну сводку. Ранние ответы хода собираются в
 * один пузырь, последний остаётся отдельно: пока ход идёт — над сводкой, после — под ней.
 */
private fun collapseTurn(parts: List<StreamItem>, running: Boolean): List<StreamItem> {
    val out = ArrayList<StreamItem>(parts.size)
    var i = 0
    while (i < parts.size) {
        if (parts[i] is StreamItem.User) {
            out.add(parts[i])
            i++
            continue
        }
        var end = i
        while (end < parts.size && parts[end] !is StreamItem.User) end++
        val answers = ArrayList<StreamItem.Answer>()
        val result = ArrayList<StreamItem>()
        val refs = ArrayList<EraseRef>()
        var tools = 0
        var thoughts = 0
        var duration: Long? = null
        for (item in parts.subList(i, end)) {
            when (item) {
                is StreamItem.Row -> for (plate in item.plates) {
                    refs.addAll(plate.refsOf())
                    when (plate) {
                        is Plate.Call -> {
                            tools += plate.count
                            // sumDuration turns a zero total into null, so a turn with no timed
                            // plates has a null duration.
                            duration = sumDuration(duration, plate.durationMs)
                        }
                        is Plate.Thinking -> {
                            thoughts++
                            duration = sumDuration(duration, plate.durationMs)
                        }
                        is Plate.Summary -> {}
                    }
                }
                is StreamItem.Answer -> answers.add(item)
                else -> result.add(item)
            }
        }
        // A single answer is always the last one, so it never goes into the earlier bubble.
        if (answers.size > 1) {
            val earlier = answers.dropLast(1)
            result.add(
                StreamItem.Answer(
                    answers.first().key,
                    earlier.joinToString("\n\n") { it.text },
                    answers.first().ts,
                    earlier.map { ReplyPart(it.text, it.ts) },
                    earlier.flatMap { it.refs },
                )
            )
        }
        // A turn with only answers gets no summary row.
        val row = if (tools + thoughts > 0) {
            StreamItem.Row("turn|$i", listOf(Plate.Summary("turn|$i", tools, thoughts, duration, refs)), refs)
        } else {
            null
        }
        val last = answers.lastOrNull()
        // The running (last) turn gives [earlier, last, summary]. A finished one gives [earlier, summary, last].
        if (!(running && end == parts.size) && last != null) {
            if (row != null) result.add(row)
            result.add(last)
        } else {
            if (last != null) result.add(last)
            if (row != null) result.add(row)
        }
        out.addAll(result)
        i = end
    }
    return out
}

/** Длительность: до секунды — пусто, до минуты — `1.5 с`, дальше — `м:сс`. */
fun formatDuration(ms: Long?): String {
    // Zero and negative values also give an empty string.
    if (ms == null || ms < 1000L) return ""
    val seconds = ms / 1000
    if (seconds < 60L) return "%.1f с".format(ms / 1000.0)
    // For example, 90500 ms gives "1:30", and the remainder is truncated.
    return "%d:%02d".format(seconds / 60, seconds % 60)
}

/** Начала всех вхождений запроса в текст, без учёта регистра и без перекрытий. */
fun findHitStarts(text: String, query: String): List<Int> {
    val q = query.trim()
    if (q.isEmpty() || text.isEmpty()) return emptyList()
    val starts = mutableListOf<Int>()
    var from = 0
    while (true) {
        val hit = text.indexOf(q, from, ignoreCase = true)
        if (hit < 0) break
        starts += hit
        // Searching resumes past the whole match, so "aa" in "aaa" gives only [0].
        from = hit + q.length
    }
    return starts
}

/** Все вхождения запроса в тексты реплик и ответов ленты; строки плашек не участвуют. */
fun searchStreamItems(items: List<StreamItem>, query: String): List<StreamHit> {
    val q = query.trim()
    if (q.isEmpty()) return emptyList()
    val hits = mutableListOf<StreamHit>()
    items.forEachIndexed { index, item ->
        val text = when (item) {
            is StreamItem.User -> item.text
            is StreamItem.Answer -> item.text
            is StreamItem.Row -> return@forEachIndexed
        }
        for (start in findHitStarts(text, q)) {
            // index is the position in items. length is the trimmed query length.
            hits += StreamHit(index, item.key, start, q.length)
        }
    }
    return hits
}
