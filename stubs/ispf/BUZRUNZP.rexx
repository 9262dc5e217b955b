/* REXX */
/* Stand-in for the toolkit programs BUZDEPZP and BUZBKPZP, named by the */
/* first argument; the other arguments are double-quoted. The manifests  */
/* are IBM-1047 text; the datasets are under $JZOS_ROOT.                 */
/* BUZDEPZP "manifest" "mapper" "trace" "prefix" "workdir" ...: deploys  */
/* a package manifest or a rollback manifest. Containers of a deleted    */
/* section lose their resources (all the dataset when sequential or      */
/* flagged missing); other containers get their resources from           */
/* workdir/SOURCE.bin (a backup) or else the package files in workdir    */
/* (folder SOURCE of members, or file SOURCE of a sequential dataset).   */
/* BUZBKPZP "manifest" "workdir" "backup.zip" "mapper" ...: before a     */
/* deployment, saves each target dataset it changes as SOURCE.bin (a pax */
/* archive of DATA, the dataset, and .DATA, its attributes) in the       */
/* backup.zip and lists in workdir/deltaDeployed.xml (IBM-1047) what it  */
/* creates, updates and deletes, missing="true" for those not there.     */
trace o
parse arg prog .
root = value('JZOS_ROOT', , 'ENVIRONMENT')
if prog = 'BUZDEPZP' then
  parse arg . '"' manifest '"' '"' mapper '"' '"' . '"' '"' . '"',
    '"' workdir '"'
else if prog = 'BUZBKPZP' then
  parse arg . '"' manifest '"' '"' workdir '"' '"' zip '"' '"' mapper '"'
else call fail 'PROGRAM' prog 'NOT FOUND'
map. = ''
call readxml mapper
do while xml <> ''
  parse var xml . '<' tag '>' xml
  parse upper var tag el .
  if el = 'SOURCECONTAINER' then src = attr('name')
  if el = 'TARGETCONTAINER' then map.src = translate(attr('name'))
end
section = ''; saved = ''; cr = ''; up = ''; de = ''
call readxml manifest
do while xml <> ''
  parse var xml . '<' tag '>' xml
  parse upper var tag el .
  select
    when wordpos(el, 'CREATED UPDATED DELETED') > 0 then section = el
    when wordpos(el, '/CREATED /UPDATED /DELETED') > 0 then section = ''
    when el = 'CONTAINER' then do
      src = attr('name'); type = attr('type'); missing = attr('missing')
      n = 0
      if right(tag, 1) = '/' then call container
    end
    when el = 'RESOURCE' | el = 'RESOURCE/' then do
      n = n + 1
      r.n = attr('name')
    end
    when el = '/CONTAINER' then call container
    otherwise nop
  end
end
if prog = 'BUZBKPZP' then call report
exit 0

container:
  ctype = translate(type)
  if ctype <> 'PDS' & ctype <> 'SEQUENTIAL' then return
  tgt = map.src
  if tgt = '' then call fail 'NO TARGET CONTAINER MAPPED FOR' src
  if prog = 'BUZDEPZP' then call deploy
  else call backup
  return

deploy:
  if section = 'DELETED' & (ctype = 'SEQUENTIAL' | missing = 'true') then do
    call sh 'rm -rf' q(tgt) q('.'tgt)
    say 'Deleted' tgt
    return
  end
  if section = 'DELETED' then do i = 1 to n
    call sh 'rm -f' q(tgt'/'translate(r.i))
    say 'Deleted' tgt'('translate(r.i)')'
  end
  if section = 'DELETED' then return
  from = workdir'/'src
  cmd = ''
  fold = 0
  if stream(from'.bin', 'C', 'QUERY EXISTS') <> '' then do
    stage = workdir'/.'src
    cmd = 'rm -rf' q(stage) '&& mkdir' q(stage) '&& (cd' q(stage),
      '&& pax -r -f' q(from'.bin')') && { [ -e' q(tgt) '] ||',
      'cp' q(stage'/.DATA') q('.'tgt)'; } && '
    from = stage'/DATA'
    fold = 1
  end
  if ctype = 'SEQUENTIAL' then cmd = cmd 'cp' q(from) q(tgt)
  else do
    cmd = cmd 'mkdir -p' q(tgt)
    do i = 1 to n
      m = r.i
      if fold then m = translate(m)
      cmd = cmd '&& cp' q(from'/'m) q(tgt'/'translate(r.i))
    end
  end
  if sh(cmd) <> 0 then call fail 'DEPLOY OF' src 'TO' tgt 'FAILED'
  say 'Deployed' src 'to' tgt
  return

backup:
  if sh('[ -e' q(tgt) ']') <> 0 then do
    if section = 'DELETED' then de = de || cont(' missing="true"', '')
    else cr = cr || cont(' missing="true"', resources())
    return
  end
  if wordpos(src, saved) = 0 then do
    if sh('d=$(mktemp -d) && cp -R' q(tgt) '"$d/DATA" && { cp',
      q('.'tgt) '"$d/.DATA" 2>/dev/null || : > "$d/.DATA"; } && cd',
      '"$d" && pax -w -f' q(workdir'/'src'.bin') 'DATA .DATA; rc=$?;',
      'rm -rf "$d"; exit $rc') <> 0 then call fail 'BACKUP OF' tgt 'FAILED'
    saved = saved src
    say 'Saved' tgt 'as' src'.bin'
  end
  if ctype = 'SEQUENTIAL' & section = 'DELETED' then de = de || cont('', '')
  if ctype = 'SEQUENTIAL' & section <> 'DELETED' then up = up || cont('', '')
  if ctype = 'SEQUENTIAL' then return
  old = ''; new = ''
  do i = 1 to n
    if sh('[ -f' q(tgt'/'translate(r.i)) ']') = 0 then
      old = old'<resource name="'r.i'"/>'
    else if section = 'DELETED' then
      old = old'<resource name="'r.i'" missing="true"/>'
    else new = new'<resource name="'r.i'"/>'
  end
  if section = 'DELETED' then de = de || cont('', old)
  else do
    if old <> '' then up = up || cont('', old)
    if new <> '' then cr = cr || cont('', new)
  end
  return

report:
  out = workdir'/deltaDeployed.xml'
  call sh 'rm -f' q(out'.txt')
  /* one line: the line ends of the two sides' IBM-1047 tables differ */
  call charout out'.txt', '<?xml version="1.0" encoding="IBM-1047"?>',
    || '<manifest type="MANIFEST_REPORT"><created>'cr'</created>',
    || '<updated>'up'</updated><deleted>'de'</deleted></manifest>'
  call charout out'.txt'
  if sh('iconv -t IBM-1047' q(out'.txt') '>' q(out) '&& rm' q(out'.txt')),
    <> 0 then call fail 'WRITING' out 'FAILED'
  if saved = '' then return
  bins = ''
  do i = 1 to words(saved)
    bins = bins q(word(saved, i)'.bin')
  end
  if sh('cd' q(workdir) '&& pax -w -f' q(zip) bins '&& rm' bins) <> 0 then
    call fail 'WRITING' zip 'FAILED'
  say 'Backup written to' zip
  return

resources:
  s = ''
  do i = 1 to n
    s = s'<resource name="'r.i'"/>'
  end
  return s

cont:
  return '<container name="'src'" type="'type'"'arg(1)'>'arg(2)'</container>'

attr:
  pat = ' 'arg(1)'="'
  parse var tag (pat) v '"'
  return v

readxml:
  drop x.
  address system 'iconv -f IBM-1047 -t UTF-8' q(arg(1)) with output stem x.
  if rc <> 0 then call fail arg(1) 'NOT READ'
  xml = ''
  do i = 1 to x.0
    xml = xml x.i
  end
  return

q: return "'"arg(1)"'"

sh:
  address system 'cd' q(root) '&&' arg(1)
  return rc

fail:
  say arg(1)
  exit 8
