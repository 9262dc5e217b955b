/* REXX */
/* Stand-in for the toolkit program BUZDEPV2: applies the action records */
/* of the dataset named by its argument to the datasets under $JZOS_ROOT */
/* (the dataset stand-in's folder). A record is dsntype;action;source;   */
/* target;member[;...] (a header line and null fields are skipped):      */
/* PDS or SEQ UPDATE copies the source (a PDS: all its members) into the */
/* target, made like the source when missing; DELETE removes the member, */
/* or the dataset when no member is given.                               */
trace o
parse upper arg actions .
root = value('JZOS_ROOT', , 'ENVIRONMENT')
file = root'/'strip(actions, , "'")
if stream(file, 'C', 'QUERY EXISTS') = '' then call fail actions 'NOT FOUND'
do while lines(file) > 0
  parse upper value linein(file) with type ';' act ';' src ';' tgt ';' mem ';'
  type = strip(type); act = strip(act)
  src = name(src); tgt = name(tgt); mem = name(mem)
  if type = '' | type = 'DSNTYPE' then iterate
  if act = 'UPDATE' then do
    if sh('[ -e' q(src) ']') <> 0 then call fail 'SOURCE' src 'NOT FOUND'
    cmd = '[ -e' q(tgt) '] || cp' q('.'src) q('.'tgt) '2>/dev/null;',
      'if [ -d' q(src) ']; then mkdir -p' q(tgt) '&& cp -R' q(src'/.'),
      q(tgt'/')'; else cp' q(src) q(tgt)'; fi'
    if sh(cmd) <> 0 then call fail 'COPY OF' src 'TO' tgt 'FAILED'
    say type 'UPDATE' tgt 'from' src
  end
  else if act = 'DELETE' & mem <> '' then do
    if sh('[ -f' q(tgt'/'mem) ']') <> 0 then
      say 'Warning: member' mem 'of' tgt 'does not exist'
    else if sh('rm' q(tgt'/'mem)) = 0 then say 'Deleted' tgt'('mem')'
    else call fail 'DELETE OF' tgt'('mem') FAILED'
  end
  else if act = 'DELETE' then do
    if sh('[ -e' q(tgt) ']') <> 0 then
      say 'Warning: data set' tgt 'does not exist'
    else if sh('rm -rf' q(tgt) q('.'tgt)) = 0 then say 'Deleted' tgt
    else call fail 'DELETE OF' tgt 'FAILED'
  end
  else call fail 'INVALID ACTION RECORD' type act
end
exit 0

name: procedure
  n = strip(arg(1))
  if n = 'NULL' then return ''
  return n

q: return "'"arg(1)"'"

sh:
  address system 'cd' q(root) '&&' arg(1)
  return rc

fail:
  say arg(1)
  exit 8
